/*
 * Makes and checks the recovery code. make maps random bytes onto the alphabet and groups them,
 * and normalize reduces any typed form back to the bare 24 characters.
 */
package my.com.valvilin.mobile.backup

/**
 * The recovery code the user keeps to open the backups.
 */
object RecoveryCode {

    /** Base32 without 0/O and 1/I, which are easily confused. */
    const val ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"

    const val LENGTH = 24

    /** One message for every way a typed code can be wrong. */
    const val PROBLEM = "Check the code: 24 letters and digits (no 0, O, 1 or I)."

    /** A fresh random code, in groups of four. */
    fun make(): String {
        val raw = BackupCrypto.random(LENGTH)
        // 256 is a multiple of the alphabet's 32 characters, so the modulo maps bytes evenly. 24
        // bytes give 24 characters, shown as six dash-joined groups of four.
        val chars = raw.map { ALPHABET[(it.toInt() and 0xFF) % ALPHABET.length] }
        return chars.chunked(4).joinToString("-") { it.joinToString("") }
    }

    /**
     * What a typed code means once dashes, spaces and case are ignored.
     *
     * Null for anything that is not 24 characters of the alphabet once cleaned.
     */
    fun normalize(typed: String): String? {
        val chars = buildString {
            for (c in typed.uppercase()) {
                if (c != '-' && !c.isWhitespace()) append(c)
            }
        }
        if (chars.length != LENGTH) return null
        // The result has no dashes, so it differs as a string from the grouped form make returns.
        return if (chars.all { it in ALPHABET }) chars else null
    }
}
