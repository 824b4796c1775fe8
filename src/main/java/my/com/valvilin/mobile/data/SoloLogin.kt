/*
 * Turns typed sign-in input into one canonical identifier, either a lowercase email or a
 * 0-prefixed mobile number. That identifier feeds address and passwordProblem, which both assume
 * the input already passed through signInName.
 */
package my.com.valvilin.mobile.data

import my.com.valvilin.mobile.rules.PasswordRules

/**
 * Solo sign-in normalization + client-side password validation. Syntactic and consistent-form
 * checks only.
 */
object SoloLogin {

    private val EMAIL = Regex("^[a-z0-9._%+-]+@[a-z0-9-]+(\\.[a-z0-9-]+)*\\.[a-z]{2,}$")
    private val PHONE_CHARS = Regex("^[0-9+ ()-]+$")
    private val MOBILE = Regex("^01[0-9]{8,9}$") // Malaysian mobile: 01XXXXXXXX / 01XXXXXXXXX (10–11 digits)

    /**
     * Normalize to the lowercase sign-in identifier: an email (contains "@") → lowercased email;
     * otherwise a Malaysian mobile → 0XXXXXXXXX. Null if it is neither form.
     */
    fun signInName(raw: String): String? {
        val n = raw.trim().lowercase()
        if (n.isEmpty()) return null
        // The input is already lowercased, so the lowercase-only pattern accepts whatever letter
        // case the user typed.
        if ('@' in n) return if (n.length <= 254 && EMAIL.matches(n)) n else null
        if (!PHONE_CHARS.matches(n)) return null
        var d = buildString { for (c in n) if (c.isDigit()) append(c) }
        // For example, "+60 12-345 6789" strips to 60123456789, which the next branch turns into
        // 0123456789, and "0060123456789" first drops two zeros to reach that same form.
        if (d.startsWith("0060")) d = d.substring(2)          // 006012... → 6012...
        val mobile = when {
            d.startsWith("60") && d.length >= 11 -> "0" + d.substring(2) // +60 12 → 012...
            d.startsWith("1") -> "0$d"                      // 12... (dropped the leading 0)
            else -> d
        }
        // Digit strings that don't start with 01, or have the wrong length, end here as null.
        return if (MOBILE.matches(mobile)) mobile else null
    }

    /**
     * The account's email address: the raw email it is, or `60<number>@solo.{domain}` for a phone.
     */
    fun address(signIn: String, domain: String): String {
        if ('@' in signIn) return signIn
        // signIn is canonically 0XXXXXXXXX for a phone; swap the leading 0 for the 60 country code.
        return "60" + signIn.substring(1) + "@solo." + domain
    }

    /** Client password check; the strength rules come from [PasswordRules]. */
    fun passwordProblem(signIn: String, current: String, next: String, repeat: String): String? {
        PasswordRules.problem("", current, next, repeat)?.let { return it }
        val pw = next.lowercase()
        // Rebuilds the phone form that address uses, minus the domain, so 0123456789 becomes
        // 60123456789 and each spelling of the name gets compared.
        val syntheticEmail = if ('@' in signIn) signIn else "60" + signIn.drop(1)
        val local = syntheticEmail.substringBefore('@')
        // Only the password needs lowercasing, because signIn already comes lowercase from
        // signInName.
        if (pw == signIn || pw == syntheticEmail || pw == local) {
            return "Your sign-in name can't be your password."
        }
        return null
    }
}
