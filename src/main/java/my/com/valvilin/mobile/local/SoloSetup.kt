/*
 * Checks and stores the Settings screen's choices in the local database: calling rules, the call
 * results' labels, shown flags and order, WhatsApp messages, and the Do not call list. Each method
 * reads the current rows through query helpers, checks them, then writes with exec, and a
 * SoloProblem carries the message the user sees. Multi-step changes run inside sql.tx, so their
 * checks and writes happen in one transaction. The injected clock stamps Do not call entries and
 * customer changes.
 */
package my.com.valvilin.mobile.local

import java.time.LocalTime
import my.com.valvilin.mobile.rules.CallingHours
import my.com.valvilin.mobile.rules.SoloPhone
import my.com.valvilin.mobile.rules.WhatsAppText

/**
 * The checks and changes behind the Settings screen, kept off the screen. The clock is passed in as a
 * function.
 */
class SoloSetup(
    private val sql: Sql,
    private val now: () -> Long,
) {
    /**
     * Read fresh on every call; saveCalling copies from it, so settings it does not take keep
     * their stored values.
     */
    fun settings(): SoloSettings = SoloSettings.read(sql)

    /** Checks the retry gap, the attempts and the calling hours, then saves them with the call log choice. */
    fun saveCalling(retryMinutes: Int?, maxAttempts: Int?, hoursOn: Boolean, start: LocalTime, end: LocalTime, removeCallLog: Boolean) {
        // A null counts as invalid; RETRY_MAX is 7·24·60 = 10080 minutes, so 4 and 10081 fail
        // while 5 and 10080 pass.
        if (retryMinutes == null || retryMinutes !in RETRY_MIN..RETRY_MAX) throw SoloProblem("The retry gap must be $RETRY_MIN to $RETRY_MAX minutes.")
        if (maxAttempts == null || maxAttempts !in 1..ATTEMPTS_MAX) throw SoloProblem("Maximum attempts must be 1 to $ATTEMPTS_MAX.")
        // Only checked when the hours are on; equal times such as 09:00 to 09:00 fail, and so do
        // hours that run past midnight, such as 22:00 to 06:00.
        if (hoursOn && !start.isBefore(end)) throw SoloProblem("The end of the calling hours must be after the start.")
        // The copy arguments are positional, so they fill SoloSettings' first four properties in
        // declaration order.
        SoloSettings.save(sql, settings().copy(retryMinutes, maxAttempts, CallingHours(hoursOn, start, end), removeCallLog))
    }

    /** Every result, in sort order, with its shown flag. */
    fun results(): List<ResultLabel> = sql.query(
        "select code, label, in_call from result_options order by sort, code",
    ) { c -> ResultLabel(c.string(0)!!, c.string(1)!!, c.int(2) == 1) }

    /** Renames a result; no two results may share a label, ignoring case. */
    fun renameResult(code: String, raw: String) {
        // Trims and collapses runs of whitespace, so "  Call   back " becomes "Call back" before
        // the checks.
        val label = raw.trim().replace(Regex("\\s+"), " ")
        if (label.isEmpty()) throw SoloProblem("Type a label.")
        if (label.length > LABEL_MAX) throw SoloProblem("A label can have at most $LABEL_MAX characters.")
        // The result being renamed is skipped, so changing only the case of its own label, such as
        // "Busy" to "busy", is allowed.
        if (results().any { it.code != code && it.label.equals(label, ignoreCase = true) }) {
            throw SoloProblem("Another result already has this label.")
        }
        sql.exec("update result_options set label = ? where code = ?", label, code)
    }

    /** At least one result stays shown. */
    fun showResult(code: String, shown: Boolean) {
        // Only hiding is checked: it fails when no other result is shown.
        if (!shown && results().count { it.shown && it.code != code } == 0) {
            throw SoloProblem("Keep at least one result shown.")
        }
        sql.exec("update result_options set in_call = ? where code = ?", if (shown) 1 else 0, code)
    }

    /** Moves a result one place up or down and renumbers the order in steps of ten. */
    fun moveResult(code: String, up: Boolean) = sql.tx {
        // The list comes in sort then code order, so each index is the result's place on screen
        // even where sort values tie.
        val order = results().map { it.code }.toMutableList()
        val at = order.indexOf(code)
        val to = if (up) at - 1 else at + 1
        // An unknown code gives at = -1, and moving the first up or the last down gives a to
        // outside the list; both return without writing.
        if (at < 0 || to !in order.indices) return@tx
        // Swaps the two codes: order[to] is read first, also stores the old order[at] into it,
        // then the value read goes into order[at].
        order[at] = order[to].also { order[to] = order[at] }
        // Every row is rewritten, so for [A, B, C] with C moved up the sorts become A=10, C=20,
        // B=30, and any earlier ties are gone.
        order.forEachIndexed { index, c -> sql.exec("update result_options set sort = ? where code = ?", (index + 1) * 10, c) }
    }

    fun templates(): List<WaTemplate> = sql.query(
        "select id, text, is_default from wa_templates order by id",
    ) { c -> WaTemplate(c.long(0)!!, c.string(1)!!, c.int(2) == 1) }

    /**
     * Adds a message, or changes an existing one. A new message becomes the default when there is none.
     */
    fun saveTemplate(id: Long?, raw: String) = sql.tx {
        val text = raw.trim()
        // problem returns a message for text it rejects, or null.
        WhatsAppText.problem(text)?.let { throw SoloProblem(it) }
        if (id == null) {
            // The count is taken before the insert, so at most TEMPLATES_MAX messages are kept.
            if (templates().size >= TEMPLATES_MAX) throw SoloProblem("You can keep up to $TEMPLATES_MAX messages.")
            // The new message gets is_default 1 only when no existing message is the default.
            val makeDefault = if (templates().any { it.isDefault }) 0 else 1
            sql.exec("insert into wa_templates (text, is_default) values (?, ?)", text, makeDefault)
        } else {
            // An edit leaves the default flag as it is.
            sql.exec("update wa_templates set text = ? where id = ?", text, id)
        }
    }

    /** At least one message stays; if the default goes, the oldest message becomes the default. */
    fun deleteTemplate(id: Long) = sql.tx {
        // The check runs before the delete, so the last message can never be removed.
        if (templates().size <= 1) throw SoloProblem("Keep at least one message. Change it instead.")
        sql.exec("delete from wa_templates where id = ?", id)
        if (templates().none { it.isDefault }) {
            // The lowest id is the oldest message.
            sql.exec("update wa_templates set is_default = 1 where id = (select min(id) from wa_templates)")
        }
    }

    /** Makes this message the only default. */
    fun makeDefault(id: Long) = sql.tx {
        // One statement sets the chosen row to 1 and every other row to 0, so two defaults can
        // never remain.
        sql.exec("update wa_templates set is_default = case when id = ? then 1 else 0 end", id)
    }

    fun dncCount() = sql.count("select count(*) from dnc")

    /**
     * One page of the list, newest first. The match is on the digits typed; anything else in the query
     * is ignored.
     */
    fun dnc(query: String = "", limit: Int = DNC_PAGE): List<DncNumber> {
        // Only the digits are kept, so "012-345" searches for "012345".
        val digits = query.filter { it.isDigit() }
        // With no digits the first placeholder is empty and every row matches; the limit is an Int
        // placed in the text.
        return sql.query(
            "select phone, added_at, note from dnc" +
                " where (? = '' or phone like ?) order by added_at desc, phone limit $limit",
            digits, "%$digits%",
        ) { c -> DncNumber(c.string(0)!!, c.long(1)!!, c.string(2)) }
    }

    /**
     * Adds a number to the Do not call list, and marks the customers with that number as not to be called.
     */
    fun addDnc(raw: String, rawNote: String = "") = sql.tx {
        // mobile returns the number in stored form or null, and the duplicate check uses that
        // form.
        val phone = SoloPhone.mobile(raw)
            ?: throw SoloProblem("Type a Malaysian mobile number, like 012-345 6789.")
        if (sql.count("select count(*) from dnc where phone = ?", phone) > 0) {
            throw SoloProblem("This number is already on your Do not call list.")
        }
        // The note is trimmed and cut to NOTE_MAX characters; a blank note becomes "Added in
        // Settings".
        block(phone, rawNote.trim().take(NOTE_MAX).ifEmpty { "Added in Settings" })
    }

    /**
     * Takes a number off the list, and puts the customers that were stopped by it back to new, with a
     * history entry for each.
     */
    fun removeDnc(phone: String) = sql.tx {
        // One timestamp serves every customer row and history entry in this removal.
        val at = now()
        sql.exec("delete from dnc where phone = ?", phone)
        // Only customers with this phone whose status is still 'dnc' go back to new, with no next
        // call set.
        val freed = sql.query(
            "select id from customers where phone = ? and status = 'dnc'", phone,
        ) { it.long(0)!! }
        freed.forEach { id ->
            sql.exec("update customers set status = 'new', next_call_at = null, updated_at = ? where id = ?", at, id)
            sql.exec(
                "insert into customer_history (customer_id, at, kind, old_status, new_status, note)" +
                    " values (?, ?, 'status', 'dnc', 'new', 'Removed from Do not call')",
                id, at,
            )
        }
    }

    /** Puts a number on the list and marks every customer with it as not to be called. */
    internal fun block(phone: String, note: String) {
        // "insert or ignore" keeps an entry already on the list; addDnc checks for one first,
        // other callers need not.
        sql.exec("insert or ignore into dnc (phone, added_at, note) values (?, ?, ?)", phone, now(), note)
        // Customers already marked 'dnc' are skipped, so their updated_at stays as it was.
        sql.exec(
            "update customers set status = 'dnc', next_call_at = null, updated_at = ? where phone = ? and status <> 'dnc'",
            now(), phone,
        )
    }

    /** How many lists, customers and calls there are. */
    fun removeCounts(): RemoveCounts = RemoveCounts(
        sql.count("select count(*) from lists"),
        sql.count("select count(*) from customers"),
        sql.count("select count(*) from calls"),
    )

    companion object {
        const val LABEL_MAX = 40

        const val REMOVE_WORD = "REMOVE"

        const val RETRY_MIN = 5

        // 10080 minutes, one week.
        const val RETRY_MAX = 7 * 24 * 60

        const val ATTEMPTS_MAX = 20

        const val TEMPLATES_MAX = 20

        // The default page size for dnc.
        const val DNC_PAGE = 100

        const val NOTE_MAX = 200
    }
}
