/*
 * Validates the result form in a fixed order and returns the first failing message or null. It
 * also presets a result for calls with no talk time. SearchRules.saveProblem defers to problem()
 * here.
 */
package my.com.valvilin.mobile.rules

import java.time.Instant

/**
 * The result-form rules. Pure logic, unit-testable without Android.
 */
object ResultRules {

    /** null when the form may be saved; otherwise the one-line fault. */
    fun problem(
        code: String?,
        status: String?,
        notes: String,
        callbackAt: Instant?,
        now: Instant,
    ): String? {
        if (code == null) return "Pick a result."
        if (notes.length > NOTES_MAX) return "Notes: at most $NOTES_MAX characters."
        // Only the callback status needs a time, and the time must be strictly later than now. A
        // time equal to now fails.
        if (status == "callback") {
            if (callbackAt == null) return "Pick the callback date and time."
            if (!callbackAt.isAfter(now)) return "Pick a callback time in the future."
        }
        return null
    }

    /**
     * The result a 0-second call presets: the code of the first result whose
     * group is "retry", else null.
     */
    fun preselect(results: List<Pair<String, String>>, talkSeconds: Int?): String? =
        if (talkSeconds == 0) results.firstOrNull { (_, group) -> group == "retry" }?.first else null

    const val NOTES_MAX = 1000
}
