/*
 * Carries a fixed user-facing sentence as its exception message. The companion holds every
 * sentence, so code that throws can pass one of these constants instead of new text.
 */
package my.com.valvilin.mobile.backup

/**
 * Why a backup could not be used; the message is the sentence shown to the user.
 *
 *  - "That recovery code doesn't open this backup." / "That passphrase doesn't open this backup."
 *  - "This backup is damaged."
 *  - "Update the app first, then restore."
 *  - "This isn't a Cepat Call backup."
 */
class BackupProblem(message: String) : Exception(message) {
    /**
     * UPGRADE_FILE, BACKUP_NOT_UPGRADE and OTHER_ACCOUNT also cover the wrong kind of file and the
     * wrong account, beyond the cases the class comment lists.
     */
    companion object {
        const val NOT_A_BACKUP = "This isn't a Cepat Call backup."
        const val DAMAGED = "This backup is damaged."
        const val NEWER = "Update the app first, then restore."
        const val WRONG_PASSPHRASE = "That passphrase doesn't open this backup."
        const val WRONG_CODE = "That recovery code doesn't open this backup."
        const val UPGRADE_FILE = "This is an upgrade file for a Team account, not a backup."
        const val BACKUP_NOT_UPGRADE = "This is a Solo backup, not an upgrade file. On the phone, use Settings → Export for upgrade to Team."
        const val OTHER_ACCOUNT = "This backup belongs to another Solo account."
    }
}
