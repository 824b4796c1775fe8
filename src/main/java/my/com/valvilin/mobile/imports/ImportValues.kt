/*
 * Converts free-form cells into normalised values. date tries, in order, an Excel serial day
 * count, a year-first date, a day-first numeric date and a day plus month name, and all but the
 * first go through iso for range and calendar checks. netMonth takes the first integer.
 */
package my.com.valvilin.mobile.imports

import java.time.LocalDate

/**
 * Turns a sheet's date cell into ISO YYYY-MM-DD, and a months column into a number.
 *
 * Dates arrive in several formats:
 *  - `05/10/2026`, `25-3-25`, `07-JUL-2025`, `30.11.2025`   (dd/m/yy, either separator)
 *  - `2026-06-04`                                           (ISO)
 *  - `46200`                                                (an Excel serial date)
 * The first three are ambiguous between day-first and month-first; every one here is
 * read day-first. A date this cannot read comes out blank rather than guessed.
 */
object ImportValues {

    /**
     * Keys are lowercase three-letter prefixes, and mac, mei, ogo, okt and dis sit beside the
     * English ones.
     */
    private val MONTHS = mapOf(
        "jan" to 1, "feb" to 2, "mar" to 3, "mac" to 3, "apr" to 4,
        "may" to 5, "mei" to 5, "jun" to 6, "jul" to 7, "aug" to 8, "ogo" to 8,
        "sep" to 9, "oct" to 10, "okt" to 10, "nov" to 11, "dec" to 12, "dis" to 12,
    )

    /** ISO date, or null when the cell holds nothing this can safely read. */
    fun date(raw: String?): String? {
        val v = raw?.trim().orEmpty()
        if (v.isEmpty()) return null

        // An Excel serial date: a day count since 1899-12-30, only accepted within the
        // band modern order dates sit in. Reading it as text would lose it entirely.
        if (v.matches(Regex("""^\d{5}(\.\d+)?$"""))) {
            // The fraction, a time of day, is dropped: 46200 lies within 30000–80000 and becomes
            // 2026-06-27.
            val days = v.toDouble().toLong()
            if (days !in 30_000L..80_000L) return null
            return LocalDate.of(1899, 12, 30).plusDays(days).toString()
        }

        // ISO: y-m-d.
        Regex("""^(\d{4})[-/.](\d{1,2})[-/.](\d{1,2})""").find(v)?.let { m ->
            val (y, mo, da) = m.destructured
            return iso(y.toInt(), mo.toInt(), da.toInt())
        }

        // dd/m/yy, day first.
        Regex("""^(\d{1,2})[-/.](\d{1,2})[-/.](\d{2,4})""").find(v)?.let { m ->
            val (d, mo, y) = m.destructured
            // The year-first pattern runs first, so only day-first text reaches here: "05/10/2026"
            // becomes 2026-10-05.
            return iso(y.toInt(), mo.toInt(), d.toInt())
        }

        // 07-JUL-2025 / 19-Mar-26 / 2-May-25 — day, month NAME, year.
        Regex("""^(\d{1,2})[\s-]+([A-Za-z]{3})[A-Za-z]*[\s,-]+(\d{2,4})""").find(v)?.let { m ->
            val (d, monthName, y) = m.destructured
            val mo = MONTHS[monthName.lowercase()] ?: return null
            return iso(y.toInt(), mo, d.toInt())
        }

        return null
    }

    private fun iso(year: Int, month: Int, day: Int): String? {
        // Two-digit years become 20xx, so "25-3-25" gives 2025-03-25; LocalDate.of rejects days
        // such as 31 April, which returns null.
        val y = if (year < 100) 2000 + year else year
        if (y !in 1990..2100 || month !in 1..12 || day !in 1..31) return null
        return runCatching { LocalDate.of(y, month, day) }.getOrNull()?.toString()
    }

    /**
     * "1m 29d", "18m 0d" → months, null when blank or out of range.
     */
    fun netMonth(raw: String?): Int? {
        // Take the first whole number anywhere — "1m 29d" is one month, not nothing.
        val m = Regex("""-?\d+""").find(raw ?: return null) ?: return null
        // A digit run too long for Int gives null; "1m 29d" gives 1.
        val months = m.value.toIntOrNull() ?: return null
        return months.takeIf { it in -999..9_999 }
    }
}
