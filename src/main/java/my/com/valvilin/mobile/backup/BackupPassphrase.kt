/*
 * Checks a new passphrase for a minimum length and a matching second entry, returning the first
 * sentence to show.
 */
package my.com.valvilin.mobile.backup

/** The passphrase, judged before it is used to lock anything. */
object BackupPassphrase {
    /** The least number of characters a passphrase may have. */
    const val MIN = 10

    /** The sentence to show, or null when the passphrase is long enough and both entries match. */
    fun problem(p: String, again: String): String? = when {
        // Counted in code points, not chars, so characters outside the BMP count once.
        p.codePointCount(0, p.length) < MIN -> "Use at least $MIN characters."
        // Length is checked first, so a pair that is both too short and different reports only the
        // length.
        p != again -> "The two passphrases are not the same."
        else -> null
    }
}
