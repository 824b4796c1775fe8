/*
 * Builds the follow-up lists, a paged and filtered call log, and dial and outcome figures, all
 * through SQL over the local customers, calls, customer_history, result_options, dnc and
 * work_periods tables. Every date is turned into epoch milliseconds in the given zone, using the
 * injected clock for "now". A LocalDate range becomes the half-open span from the start of the
 * first day to the start of the day after the last. report joins one aggregate query with separate
 * sales and calling-time queries. byDay repeats report per day, and csv renders those days plus a
 * total over the whole range.
 */
package my.com.valvilin.mobile.local

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale

/**
 * now returns epoch milliseconds, and every "today", follow-up flag and open work period is
 * measured against it.
 */
class SoloReports(
    private val sql: Sql,
    private val zone: ZoneId,
    private val now: () -> Long,
) {
    /**
     * Epoch ms of the first moment of d in zone; calls and reports use it for both ends of their
     * ranges.
     */
    private fun dayStart(d: LocalDate): Long = d.atStartOfDay(zone).toInstant().toEpochMilli()
    private fun today(): LocalDate = Instant.ofEpochMilli(now()).atZone(zone).toLocalDate()

    // follow-ups -------------------------------------------------------------

    fun followUps(): FollowUps {
        // The clock is read once, so all three groups compare against the same instant.
        val n = now()
        // Example: at 15:00, a callback at 18:00 falls in [n, tomorrow) and is flagged today,
        // while one at 09:00 is late.
        val tomorrow = dayStart(today().plusDays(1))
        // Groups are callback, appointment, whatsapp in that order. For callbacks the time is
        // callback_at or next_call_at, and "is null" sorts timeless rows last. The other two
        // groups use the latest history entry into the current status, falling back to updated_at.
        return FollowUps(
            // Saved and scheduled to ring back.
            group(n, tomorrow, "callback", lastAt = "coalesce(c.callback_at, c.next_call_at)", orderBy = "coalesce(c.callback_at, c.next_call_at) is null, 5, c.id"),
            group(n, tomorrow, "appointment", lastAt = "coalesce((select max(h.at) from customer_history h where h.customer_id = c.id and h.new_status = c.status), c.updated_at)", orderBy = "5, c.id"),
            group(n, tomorrow, "whatsapp", lastAt = "coalesce((select max(h.at) from customer_history h where h.customer_id = c.id and h.new_status = c.status), c.updated_at)", orderBy = "5, c.id"),
        )
    }

    // Customers in one status, skipping numbers on the do-not-call list, each with its latest note.

    private fun group(now: Long, tomorrow: Long, status: String, lastAt: String, orderBy: String): List<FollowUp> {
        // lastAt is the fifth select column, so "order by 5" sorts on it. lastAt and orderBy are
        // spliced into the SQL text and only status is bound. The note subquery takes the newest
        // non-null note, breaking ties on at by the higher history id.
        return sql.query(
            "select c.id, c.name, c.phone, c.product, $lastAt,\n" +
            "                      (select h.note from customer_history h where h.customer_id = c.id and h.note is not null\n" +
            "                        order by h.at desc, h.id desc limit 1)\n" +
            "                 from customers c\n" +
            "                where c.status = ? and not exists (select 1 from dnc d where d.phone = c.phone)\n" +
            "                order by $orderBy limit $FOLLOW_UPS_MAX",
            status,
        ) { row ->
            val at = row.long(4)
            // overdue and today are only ever set for callbacks; other statuses carry the time
            // without flags.
            val isCallback = status == "callback"
            // at is null when no time column is set, and then both flags stay false.
            FollowUp(row.long(0)!!, row.string(1), row.string(2), row.string(3), at,
                overdue = isCallback && at != null && at < now,
                today = isCallback && at != null && at in now..<tomorrow,
                note = row.string(5))
        }
    }

    // call log ---------------------------------------------------------------

    /** The WHERE + params for the call log. */
    private fun callWhere(f: CallFilter): Pair<String, MutableList<Any?>> {
        // The lower bound is inclusive and the upper exclusive; the upper bound is the start of
        // the day after f.to, so the whole last day counts.
        val clauses = mutableListOf("k.placed_at >= ?", "k.placed_at < ?")
        val p = mutableListOf<Any?>(dayStart(f.from), dayStart(f.to.plusDays(1)))
        // NOT_SAVED is the sentinel from resultChoices. It matches calls with no result code and
        // adds no parameter, while any other value is bound to a ?.
        f.result?.let {
            if (it == NOT_SAVED) clauses += "k.result_code is null"
            else { clauses += "k.result_code = ?"; p += f.result }
        }
        // A call counts as connected only when talk_seconds is above zero.
        if (f.connectedOnly) clauses += "k.talk_seconds > 0"
        // Params stay in the same order as their ? placeholders in the joined clauses.
        return clauses.joinToString(" and ") to p
    }

    /**
     * The count and the page share the same where and params, so total covers every matching row
     * whatever offset and limit are.
     */
    fun calls(f: CallFilter, offset: Int = 0, limit: Int = PAGE): CallsPage {
        val (where, params) = callWhere(f)
        val total = sql.count("select count(*) from calls k where $where", *params.toTypedArray())
        val rows = sql.query(
            "select k.client_call_id, k.placed_at, k.customer_id, c.name, c.phone, k.phone_last4, k.result_code, o.status, o.label,\n" +
            "                      k.talk_seconds, k.notes, k.callback_at, k.state\n" +
            "                 from calls k left join customers c on c.id = k.customer_id left join result_options o on o.code = k.result_code\n" +
            "                where $where order by k.placed_at desc, k.rowid desc limit $limit offset $offset",
            *params.toTypedArray(),
        ) { row ->
            val code = row.string(6)
            // A saved call shows its option label, or the raw code when no result_options row
            // matches. A call with no code shows "On the phone" when its state is on_call, and
            // otherwise "Not saved yet".
            MyCall(
                clientCallId = row.string(0)!!, at = row.long(1)!!, customerId = row.long(2),
                name = row.string(3), phone = row.string(4), phoneLast4 = row.string(5),
                resultCode = code, resultStatus = row.string(7),
                resultLabel = code?.let { row.string(8) ?: it }
                    ?: if (row.string(12) == "on_call") "On the phone" else "Not saved yet",
                talkSeconds = row.int(9), notes = row.string(10), callbackAt = row.long(11),
            )
        }
        return CallsPage(rows, total)
    }

    /** Every result a call can land on, plus one synthetic choice for calls nobody has saved yet. */
    fun resultChoices(): List<Pair<String, String>> {
        // Ordered by the sort column, then by code; both columns are read as non-null.
        val db = sql.query("select code, label from result_options order by sort, code") { it.string(0)!! to it.string(1)!! }
        // The sentinel goes last, so a pick of it reaches callWhere as NOT_SAVED.
        return db + (NOT_SAVED to "Not saved yet")
    }

    // reports ----------------------------------------------------------------

    /** Everything that happened inside [from, to] (inclusive). */
    fun report(from: LocalDate, to: LocalDate): ReportFigures {
        // Same half-open range as the call log: [start of from, start of the day after to).
        val a = dayStart(from)
        val b = dayStart(to.plusDays(1))
        // Every call in range counts as a dial, and outcomes are counted by the status of the
        // joined result option. A call whose code is missing or unknown joins to a null status and
        // counts only as a dial. noAnswer comes from the 'retry' status. coalesce turns the null
        // sums of an empty range into 0, and an absent row falls back to ReportFigures().
        val figures = sql.one(
            "select count(*),\n" +
            "                      coalesce(sum(case when k.talk_seconds > 0 then 1 else 0 end), 0),\n" +
            "                      coalesce(sum(case when k.talk_seconds > 0 then k.talk_seconds else 0 end), 0),\n" +
            "                      coalesce(sum(case when o.status = 'appointment' then 1 else 0 end), 0),\n" +
            "                      coalesce(sum(case when o.status = 'whatsapp' then 1 else 0 end), 0),\n" +
            "                      coalesce(sum(case when o.status = 'callback' then 1 else 0 end), 0),\n" +
            "                      coalesce(sum(case when o.status = 'not_interested' then 1 else 0 end), 0),\n" +
            "                      coalesce(sum(case when o.status = 'bought_elsewhere' then 1 else 0 end), 0),\n" +
            "                      coalesce(sum(case when o.status = 'retry' then 1 else 0 end), 0),\n" +
            "                      coalesce(sum(case when o.status = 'wrong_number' then 1 else 0 end), 0),\n" +
            "                      coalesce(sum(case when o.status = 'has_competitor' then 1 else 0 end), 0),\n" +
            "                      coalesce(sum(case when o.status = 'dnc' then 1 else 0 end), 0)\n" +
            "                 from calls k left join result_options o on o.code = k.result_code\n" +
            "                where k.placed_at >= ? and k.placed_at < ?",
            a, b,
        ) { row ->
            ReportFigures(
                dials = row.int(0)!!, connected = row.int(1)!!, talkSeconds = row.long(2)!!,
                appointments = row.int(3)!!, whatsapp = row.int(4)!!, callbacks = row.int(5)!!,
                notInterested = row.int(6)!!, boughtElsewhere = row.int(7)!!, noAnswer = row.int(8)!!,
                wrongNumber = row.int(9)!!, hasCompetitor = row.int(10)!!, dnc = row.int(11)!!,
            )
        } ?: ReportFigures()

        // sales and callingSeconds come from their own queries over the same range and replace the
        // values in the aggregate result.
        return figures.copy(sales = sales(a, b), callingSeconds = callingSeconds(a, b))
    }

    /**
     * Both ways a lead turns into a sale are counted — the call's own result, and a status change in
     * the customer's history — by when the sale was saved or made. The union counts a customer once.
     */
    private fun sales(a: Long, b: Long): Int = sql.count(
        "select count(*) from (\n" +
        "             select coalesce('c' || k.customer_id, 'k' || k.client_call_id) as who\n" +
        "               from calls k join result_options o on o.code = k.result_code\n" +
        "              where o.status = 'sale' and coalesce(k.saved_at, k.placed_at) >= ? and coalesce(k.saved_at, k.placed_at) < ?\n" +
        "             union\n" +
        "             select 'c' || h.customer_id from customer_history h\n" +
        "              where h.kind = 'status' and h.new_status = 'sale' and coalesce(h.old_status, '') <> 'sale' and h.at >= ? and h.at < ?)",
        a, b, a, b,
    )

    /** Calling time inside [a, b), with each period clipped to the range; an open period runs up to now. */
    private fun callingSeconds(a: Long, b: Long): Long {
        // Each overlapping calling period adds min(end or now, b) minus max(start, a), floored at
        // 0. Example: for a range 09:00–17:00, a period 08:30–10:00 adds 1 h, and an open period
        // from 16:00 with now at 18:00 adds 1 h.
        val ms = sql.one(
            "select coalesce(sum(max(0, min(coalesce(ended_at, ?), ?) - max(started_at, ?))), 0) from work_periods\n" +
            "            where kind = 'calling' and started_at < ? and coalesce(ended_at, ?) > ?",
            now(), b, a, b, now(), a,
        ) { row -> row.long(0) }
        // Milliseconds become whole seconds by truncation, and a missing row gives 0.
        return (ms ?: 0L) / 1000
    }

    /** One row per day in [from, to]. */
    fun byDay(from: LocalDate, to: LocalDate): List<Pair<LocalDate, ReportFigures>> =
        generateSequence(from) { it.plusDays(1) }
            .takeWhile { !it.isAfter(to) }
            .take(MAX_DAYS) // caps how many days (and queries) one range can produce
            .toList()
            .map { it to single(it) }

    // one day of [byDay]

    private fun single(day: LocalDate) = report(day, day)

    /** CSV of the per-day figures, followed by a total row. */
    fun csv(from: LocalDate, to: LocalDate): String {
        // Locale.ROOT keeps the decimal separator a dot, so a value like 2.5 never holds a comma
        // that would split the cell. Cell order must match the header.
        fun row(day: String, f: ReportFigures) =
            listOf(day, f.dials, f.connected, "%.1f".format(Locale.ROOT, f.talkSeconds / 60.0),
                   f.appointments, f.sales, f.whatsapp, f.callbacks, f.notInterested, f.boughtElsewhere,
                   f.noAnswer, f.wrongNumber, f.hasCompetitor, f.dnc,
                   "%.1f".format(Locale.ROOT, f.callingSeconds / 60.0)).joinToString(",") { cell(it) }
        val header = listOf("Date", "Dials", "Connected", "Talk minutes", "Appointments", "Sales",
            "WhatsApp", "Callbacks", "Not interested", "Already bought", "No answer", "Wrong number",
            "Has competitor", "Do not call", "Calling minutes").joinToString(",") { cell(it) }
        // The BOM makes Excel read the file as UTF-8.
        return "\ufeff" + (listOf(header) + byDay(from, to).map { row(it.first.toString(), it.second) }
            + row("Total", report(from, to))).joinToString("\r\n") + "\r\n"
    }

    companion object {
        /**
         * Default page size for calls.
         */
        const val PAGE = 50
        /**
         * Caps byDay at this many days, which also limits the per-day rows in csv to MAX_DAYS plus
         * the total.
         */
        const val MAX_DAYS = 400
        const val FOLLOW_UPS_MAX = 300
        const val NOT_SAVED = "__not_saved"

        /** A value starting with = + - or @ gets a leading ' so a spreadsheet won't read it as a formula;
         *  values with quotes, commas or line breaks are quoted. */
        fun cell(v: Any?): String {
            // A null value becomes an empty cell.
            val s = v?.toString() ?: ""
            val safe = if (s.isNotEmpty() && s[0] in "=+-@") "'$s" else s
            // Example: =SUM(A1) becomes '=SUM(A1), and a,"b" becomes "a,""b""" with the inner
            // quotes doubled.
            return if (safe.any { it == '"' || it == ',' || it == '\n' || it == '\r' })
                "\"" + safe.replace("\"", "\"\"") + "\"" else safe
        }

        fun hms(sec: Long): String {
            // Example: 3725 gives 1:02:05, while 125 gives 2:05 because the hour part is dropped
            // when zero.
            val h = sec / 3600; val m = sec % 3600 / 60; val s = sec % 60
            return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
        }

        /**
         * Example: pct(2, 3) rounds 66.67 to "67%". A zero or negative total gives an em dash
         * instead of dividing.
         */
        fun pct(n: Int, of: Int) = if (of > 0) "${Math.round(n * 100.0 / of)}%" else "\u2014"
    }
}
