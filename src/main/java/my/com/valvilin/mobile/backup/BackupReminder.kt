/*
 * Picks at most one reminder line from backup state. It checks in order: no key, a paused Drive
 * link, no saved backup, and then the age of the last backup in calendar days against the
 * threshold for the Drive state.
 */
package my.com.valvilin.mobile.backup

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * The reminder on the backup screens: one line when there is something to say, otherwise nothing.
 */
object BackupReminder {

    /** Without Drive: a reminder once the last backup is 7 or more days old. */
    const val FILE_DAYS = 7L

    /** With Drive on: a reminder once the last backup is 3 or more days old. */
    const val DRIVE_DAYS = 3L

    /**
     * @param setUp is there a backup key at all;
     * @param last the last saved backup, null until the first one is saved;
     * @param now the current time;
     * @param zone the time zone whose midnight counts the days.
     *
     * Days are counted between calendar days, not between clock times.
     */
    fun line(setUp: Boolean, last: LastBackup?, now: Long, zone: ZoneId, drive: DriveLink = DriveLink.OFF): BackupLine? {
        // Every returned line is loud; the only quiet outcome is null.
        if (!setUp) return BackupLine("No backup yet. Set it up in Settings → Backup.", loud = true)
        // A paused Drive link is reported before anything else.
        if (drive == DriveLink.PAUSED)
            return BackupLine("Backup paused: connect Google Drive again.", loud = true)
        if (last == null) return BackupLine("Backups are set up, but none is saved yet. Back up now.", loud = true)
        // The count is in whole calendar days in the zone. A backup at 23:00 with now at 01:00 the
        // next day counts as 1 day.
        val days = ChronoUnit.DAYS.between(day(last.at, zone), day(now, zone))
        // PAUSED has already returned, so anything but ON uses the 7-day limit. A negative count,
        // from a last time after now, is also below the limit and gives null.
        if (days < if (drive == DriveLink.ON) DRIVE_DAYS else FILE_DAYS) return null
        return BackupLine("No backup for $days days. Back up now.", loud = true)
    }

    /**
     * This is the local date in zone, so both ends of the count use that zone's midnight.
     */
    private fun day(ms: Long, zone: ZoneId) = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

    /** When and where the last backup was saved. */
    fun lastText(last: LastBackup?, now: Long, zone: ZoneId): String =
        if (last == null) "No backup saved yet."
        else "Last backup: ${BackupNames.whenText(last.at, now, zone)} · ${BackupNames.whereText(last.where)}"
}
