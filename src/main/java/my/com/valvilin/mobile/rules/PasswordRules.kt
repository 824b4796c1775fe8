/*
 * Returns the first failing change-password rule as a message, or null when every rule passes. The
 * checks run in a fixed order, so a form with several faults shows only the earliest one.
 */
package my.com.valvilin.mobile.rules

/**
 * The change-password rules. Pure logic, unit-testable without Android.
 */
object PasswordRules {
    /** First problem in the check order (current → min length → max bytes →
     *  match → different → not the login ID), or null when the form may be
     *  submitted. */
    fun problem(
        loginId: String,
        current: String,
        next: String,
        repeat: String,
    ): String? {
        if (current.isEmpty()) return "Enter your current password."
        // Length counts UTF-16 units, while the upper limit counts UTF-8 bytes. So 40 characters
        // that each take two bytes pass this check but make 80 bytes and fail the next one.
        if (next.length < MIN) return "The new password needs at least 10 characters."
        // The upper limit counts UTF-8 bytes, not characters.
        if (next.toByteArray(Charsets.UTF_8).size > MAX) {
            return "The new password can have at most 72 characters."
        }
        if (next != repeat) return "The two new passwords are not the same."
        if (next == current) return "Choose a password different from the current one."
        // Lowercasing both sides makes the login-ID comparison case-insensitive.
        val lowered = next.lowercase()
        val account = loginId.lowercase()
        // The login ID without its part up to the first dot.
        val tail = account.substring(account.indexOf('.') + 1)
        if (lowered == account || lowered == tail) {
            return "Your login ID can't be your password."
        }
        return null
    }

    /** Minimum password length in characters. */
    const val MIN = 10

    /** Maximum password length in UTF-8 bytes. */
    const val MAX = 72
}
