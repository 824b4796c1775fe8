/*
 * Stores auto-dial settings as string rows keyed by name in the meta table and rebuilds the
 * settings from those rows. read loads every row into a map and uses defaults, with range
 * clamping, for missing or bad values. save writes each field back inside sql.tx, deleting a row
 * when its value is null.
 */
package my.com.valvilin.mobile.local

import java.time.LocalTime
import my.com.valvilin.mobile.rules.CallingHours

/**
 * Auto-dial preferences, persisted as key/value rows in the `meta` table.
 * [retryMinutes] / [maxAttempts] control retries; [hours] is the calling window;
 * [simSlot] is the SIM used to place calls — null = not chosen yet.
 */
data class SoloSettings(
    val retryMinutes: Int = 120,
    val maxAttempts: Int = 3,
    val hours: CallingHours = CallingHours(),
    /** Remove dialled calls from the phone call log. */
    val removeCallLog: Boolean = false,
    val simSlot: Int? = null,
) {
    companion object {
        // Falls back to the default when the stored value is missing or unparseable.
        private fun readTime(v: String?, default: LocalTime): LocalTime =
            v?.let { runCatching { LocalTime.parse(it) }.getOrNull() } ?: default

        fun read(sql: Sql): SoloSettings {
            // Reads every meta row, not only the settings keys. A null key fails the !! check, and
            // if a key repeats, toMap keeps the last value.
            val kv = sql.query<Pair<String, String?>>("select key, value from meta") {
                it.string(0)!! to it.string(1)
            }.toMap()
            val d = SoloSettings()
            // Numbers are clamped, so a stored retry_minutes of 2 reads as 5 and 20000 reads as
            // 10080 (one week). Non-numeric text gives the default.
            return SoloSettings(
                retryMinutes = kv["retry_minutes"]?.toIntOrNull()?.coerceIn(SoloSetup.RETRY_MIN, SoloSetup.RETRY_MAX) ?: d.retryMinutes,
                maxAttempts = kv["max_attempts"]?.toIntOrNull()?.coerceIn(1, SoloSetup.ATTEMPTS_MAX) ?: d.maxAttempts,
                hours = CallingHours(
                    on = kv["hours_on"]?.let { it == "1" } ?: d.hours.on,
                    start = readTime(kv["hours_start"], d.hours.start),
                    end = readTime(kv["hours_end"], d.hours.end),
                ),
                removeCallLog = kv["remove_call_log"] == "1",
                simSlot = kv["sim_slot"]?.toIntOrNull(),
            )
        }

        fun save(sql: Sql, s: SoloSettings) = sql.tx {
            // A null value deletes the row, so a cleared simSlot reads back as null rather than an
            // old slot.
            fun put(k: String, v: String?) =
                if (v == null) sql.exec("delete from meta where key = ?", k)
                else sql.exec("insert or replace into meta (key, value) values (?, ?)", k, v)
            put("retry_minutes", s.retryMinutes.toString())
            put("max_attempts", s.maxAttempts.toString())
            put("hours_on", if (s.hours.on) "1" else "0")
            put("hours_start", CallingHours.hhmm(s.hours.start))
            put("hours_end", CallingHours.hhmm(s.hours.end))
            put("remove_call_log", if (s.removeCallLog) "1" else "0")
            put("sim_slot", s.simSlot?.toString())
        }
    }
}
