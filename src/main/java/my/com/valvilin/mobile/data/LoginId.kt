/*
 * Builds a lowercase login id from a company code and user name, adding the code prefix only once,
 * and forms the account email from it.
 */
package my.com.valvilin.mobile.data

object LoginId {
    private val VALID = Regex("^[a-z0-9._-]{3,32}$")
    private val COMPANY_CODE = Regex("^[a-z][a-z0-9]{1,11}$")

    /** Returns the derived login id, or null if the company code or user is invalid. */
    fun of(companyCode: String, user: String): String? {
        val c = companyCode.trim().lowercase()
        val u = user.trim().lowercase()
        if (!COMPANY_CODE.matches(c) || u.isEmpty()) return null
        // For company "acme", user "Acme.Bob" stays "acme.bob", and "bob" also becomes "acme.bob".
        val id = if (u.startsWith("$c.")) u else "$c.$u"
        // Reject an empty user part after the company prefix.
        if (id.length <= c.length + 1) return null
        return if (VALID.matches(id)) id else null
    }

    /** The internal account email: "<loginId>@<domain>". */
    fun email(loginId: String, domain: String) = "${loginId.trim().lowercase()}@$domain"
}
