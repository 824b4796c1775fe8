/*
 * Records the time and destination, file or drive, of the latest backup.
 */
package my.com.valvilin.mobile.backup

/** When and where the last backup was made. */
data class LastBackup(val at: Long, val where: String) {
    companion object {
        const val FILE = "file"
        const val DRIVE = "drive"
    }
}
