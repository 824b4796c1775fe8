/*
 * Builds the user-facing text for backups: the file name, relative "today"/"yesterday" times,
 * header and restore summaries, with singular or plural counts. Every time is read in the zone it
 * is given.
 */
package my.com.valvilin.mobile.backup

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * What a backup is called in the file picker and in the sentences shown on the phone.
 *
 * The clock and the time zone are given; nothing here reads the current date on its own.
 */
object BackupNames {

    const val EXTENSION = "azbackup"
    const val MIME = "application/octet-stream"

    /**
     * The pattern uses the 24-hour clock with no separator, so an instant at 10:32 in the zone
     * gives "1032" after the date.
     */
    private val NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd HHmm")
    private val TIME = DateTimeFormatter.ofPattern("HH:mm")
    /**
     * ofPattern without a locale uses the default locale, so month abbreviations follow the
     * phone's language.
     */
    private val DAY = DateTimeFormatter.ofPattern("d MMM yyyy")

    /** Solo backup 2026-07-01 1032.azbackup: names sort by date and time. */
    fun fileName(now: Long, zone: ZoneId): String =
        "Solo backup ${Instant.ofEpochMilli(now).atZone(zone).format(NAME)}.$EXTENSION"

    /**
     * How a past point reads against the given now:
     *  - the same day: "today 10:32"
     *  - the day before: "yesterday 21:41"
     *  - the rest: "11 Jun 2026 09:12"
     */
    fun whenText(at: Long, now: Long, zone: ZoneId): String {
        // The check compares calendar days, not elapsed hours. With now at 00:10, an at of 23:50
        // the day before reads "yesterday 23:50", even though only 20 minutes have passed.
        val dateTime = Instant.ofEpochMilli(at).atZone(zone)
        val day = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val moment = dateTime.toLocalDate()
        return when {
            moment == day -> "today ${dateTime.format(TIME)}"
            // Any other day, including one later than now's, falls through to the full date.
            moment == day.minusDays(1) -> "yesterday ${dateTime.format(TIME)}"
            else -> "${dateTime.format(DAY)} ${dateTime.format(TIME)}"
        }
    }

    /** "drive" reads as Google Drive; anything else reads as a file. */
    fun whereText(where: String): String = if (where == "drive") "Google Drive" else "a file"

    /** "10 Jul 2026 10:32 · 412 customers · 1,240 lists". */
    fun headerText(h: BackupHeader, zone: ZoneId): String {
        val dateTime = Instant.ofEpochMilli(h.createdAt).atZone(zone)
        return "${dateTime.format(DAY)} ${dateTime.format(TIME)} · " +
            "${count(h.counts.customers, "customer")} · ${count(h.counts.lists, "list")}"
    }

    /**
     * Only exactly 1 takes the singular. So 0 reads "0 customers", and 1240 reads "1,240 lists"
     * where the default locale groups digits with commas.
     */
    fun count(n: Int, one: String): String =
        if (n == 1) "1 $one" else "${"%,d".format(n)} ${one}s"

    /** "Restored: 412 customers, 1,240 lists, 0 calls." */
    fun restoredText(c: BackupCounts): String =
        "Restored: ${count(c.customers, "customer")}, ${count(c.lists, "list")}, ${count(c.calls, "call")}."
}
