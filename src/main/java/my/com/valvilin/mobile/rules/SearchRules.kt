/*
 * Checks a typed lead search and a save, each returning a fault message or null. saveProblem adds
 * one note-only check and then defers to ResultRules.problem.
 */
package my.com.valvilin.mobile.rules

import java.time.Instant

/**
 * Lead search rules: the typed query is reduced to its digits and must be
 * either a whole local number or exactly 4 digits (the last 4).
 */
object SearchRules {
    private val WHOLE = Regex("""^0(1[0-9]{8,9}|[3-9][0-9]{7,8})$""")

    const val WHAT = "Type the whole number, or exactly the last 4 digits"

    /** The result code of a note-only save. */
    const val NOTE_ONLY = ""

    const val MAX = 20

    /** The fault in the typed query, or null when it is a valid whole
     *  number or exactly 4 digits. */
    fun problem(text: String): String? {
        var digits = text.filter { it in '0'..'9' }
        // Four digits pass before any prefix handling, so 6012 is a valid last-4 query, not a
        // country code.
        if (digits.length == 4) return null
        if (digits.startsWith("0060")) digits = digits.drop(2)
        // For example, +60 12-345 6789 yields 60123456789, which becomes 0123456789, and WHOLE
        // accepts that.
        if (digits.startsWith("60") && digits.length >= 10) {
            digits = "0" + digits.drop(2)
        } else if (digits.isNotEmpty() && digits[0] != '0') {
            digits = "0$digits"
        }
        // Empty or digit-free text reaches here unchanged and fails.
        return if (WHOLE.matches(digits)) null else WHAT
    }

    /** A note-only save needs a note; everything else defers to
     *  [ResultRules]. */
    fun saveProblem(
        code: String?,
        status: String?,
        notes: String,
        callbackAt: Instant?,
        now: Instant,
    ): String? {
        // A note-only save with a blank or whitespace-only note fails here, before any result rule
        // runs.
        if (code == NOTE_ONLY && notes.isBlank()) {
            return "Write a note."
        }
        return ResultRules.problem(code, status, notes, callbackAt, now)
    }
}
