/*
 * Picks the active account mode and reads stored mode names.
 */
package my.com.valvilin.mobile.data

/** The stored mode wins; without one, a stored login means TEAM, otherwise no mode is chosen yet. */
object AccountChoice {
    fun resolve(stored: AccountMode?, hasStoredLogin: Boolean): AccountMode? =
        stored ?: if (hasStoredLogin) AccountMode.TEAM else null

    /**
     * Match is exact and case-sensitive; null or unknown names give null.
     */
    fun parse(s: String?): AccountMode? = AccountMode.entries.find { it.name == s }
}
