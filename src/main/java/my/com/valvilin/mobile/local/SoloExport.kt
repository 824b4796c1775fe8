/*
 * Builds a ZIP export of local data by streaming query results through one shared CSV writer.
 * write reads the field definitions and all detail headings first, because each entry's header has
 * to be written before its rows. It then writes the entries in a fixed order through the local
 * file helper, which counts the body rows. customers and calls read pages by keyset on id or rowid
 * and hand each row to a callback, and at formats epoch millis in the given zone. The ZIP is
 * finished and flushed but not closed, so the caller keeps ownership of the stream.
 */
package my.com.valvilin.mobile.local

import java.io.OutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Exports the local data as four CSV files in one ZIP: customers, calls, the do-not-call list and the WhatsApp
 * templates. Each file starts with a UTF-8 byte order mark so that spreadsheet programs read the text as UTF-8.
 *
 * Customers and calls are read in pages of [PAGE] rows rather than as whole tables.
 */
class SoloExport(
    private val sql: Sql,
    private val zone: ZoneId,
    private val statusLabel: (String?) -> String?,
) {
    /**
     * Used by at for every timestamp column, so times are shown to the minute and seconds are
     * dropped.
     */
    private val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /**
     * Returns the number of body rows in each entry, not counting the header lines.
     */
    fun write(out: OutputStream): ExportCounts {
        val zip = ZipOutputStream(out)
        // The !! makes a null key or label throw; labels become column headers, and keys are used
        // to look up field_values per customer.
        val fields = sql.query("select key, label from field_defs order by sort, key") { it.string(0)!! to it.string(1)!! }
        // Detail keys are collected in a full pass beforehand, since ZIP entries are written one
        // after another and a header can't be changed later.
        val details = detailHeadings()

        // Writes one CSV entry (byte order mark, header, then the body's rows) and returns how many rows the body wrote
        fun file(name: String, header: List<String>, body: ((List<Any?>) -> Unit) -> Unit): Int {
            zip.putNextEntry(ZipEntry(name))
            zip.write("\uFEFF".toByteArray(Charsets.UTF_8))
            fun line(values: List<Any?>) {
                // Every value goes through SoloReports.cell, and lines end with CRLF.
                zip.write((values.joinToString(",") { SoloReports.cell(it) } + "\r\n").toByteArray(Charsets.UTF_8))
            }
            line(header)
            var rows = 0
            // Only body rows are counted, so three customers give 3, not 4.
            body { line(it); rows++ }
            zip.closeEntry()
            return rows
        }

        // The order must match the row built in customers(): the 17 fixed columns, then one column
        // per field label, then one per detail key.
        val customerColumns = CUSTOMER_COLUMNS + fields.map { it.second } + details
        val customers = file("customers.csv", customerColumns) { w -> customers(fields, details, w) }
        val calls = file("calls.csv", CALL_COLUMNS) { w -> calls(w) }
        val dnc = file("do-not-call.csv", listOf("Phone No", "Added", "Note")) { w ->
            sql.query("select phone, added_at, note from dnc order by added_at, phone") {
                listOf<Any?>(it.string(0), at(it.long(1)), it.string(2))
            }.forEach { w(it) }
        }
        val templates = file("whatsapp-templates.csv", listOf("Message", "Default")) { w ->
            sql.query("select text, is_default from wa_templates order by id") {
                // Only a stored 1 gives Yes; any other value, null included, gives No.
                listOf<Any?>(it.string(0), if (it.int(1) == 1) "Yes" else "No")
            }.forEach { w(it) }
        }
        // finish writes the ZIP's central directory, without which the archive can't be opened; it
        // leaves the underlying stream open.
        zip.finish()
        zip.flush()
        return ExportCounts(customers, calls, dnc, templates)
    }

    /**
     * One column per detail key found in the data of any local customer, in the order the keys are first seen.
     * A row that lacks the key gets no value in that column.
     */
    private fun detailHeadings(): List<String> {
        // A LinkedHashSet, so the first occurrence fixes the order and repeated keys are ignored.
        val keys = mutableSetOf<String>()
        var after = 0L
        // Keyset paging: each query continues after the last id seen, and the loop ends on the
        // first empty page.
        while (true) {
            val page = sql.query(
                "select id, data from customers where id > ? and data is not null and remote_id is null " +
                    "order by id limit $PAGE",
                after,
            ) { it.long(0)!! to it.string(1) }
            if (page.isEmpty()) break
            page.forEach { (_, data) -> keys += SoloImport.details(data).map { it.first } }
            after = page.last().first
        }
        return keys.toList()
    }

    private fun customers(
        fields: List<Pair<String, String>>,
        details: List<String>,
        row: (List<Any?>) -> Unit,
    ) {
        var after = 0L
        while (true) {
            val page = sql.query(
                """select c.id, c.order_no, c.name, c.phone, c.product_code, c.product, c.order_status, c.chs_status, c.net_month,
                          c.order_date, c.other_orders, l.name, c.status, c.attempts,
                          (select coalesce(o.label, k.result_code) from calls k left join result_options o on o.code = k.result_code
                            where k.customer_id = c.id and k.result_code is not null order by k.placed_at desc limit 1),
                          c.last_called_at, case when c.status = 'callback' then c.callback_at end,
                          (select group_concat(note, ' | ') from (select h.note from customer_history h
                            where h.customer_id = c.id and h.note is not null order by h.at, h.id)),
                          c.data
                     from customers c left join lists l on l.id = c.list_id
                    where c.id > ? and c.remote_id is null order by c.id limit $PAGE""",
                after,
            ) {
                // Index 0 is the id, 1 to 17 follow CUSTOMER_COLUMNS and 18 is the data blob; Last
                // result falls back from the option label to the raw code, and Notes joins history
                // notes oldest first with " | ".
                listOf<Any?>(
                    it.long(0), it.string(1), it.string(2), it.string(3), it.string(4), it.string(5), it.string(6),
                    it.string(7), it.long(8), it.string(9), it.string(10), it.string(11), statusLabel(it.string(12)),
                    it.int(13), it.string(14), at(it.long(15)), at(it.long(16)), it.string(17), it.string(18),
                )
            }
            if (page.isEmpty()) return
            // Ids are ascending, so first and after bound this page; the range may also hold
            // skipped ids, but the lookup by id ignores them.
            val first = page.first()[0] as Long
            after = page.last()[0] as Long
            // Keyed by customer id and field key; toMap keeps the last value if a pair repeats.
            val answers = if (fields.isEmpty()) emptyMap() else
                sql.query(
                    "select customer_id, key, value from field_values where customer_id between ? and ?",
                    first, after,
                ) { (it.long(0)!! to it.string(1)!!) to it.string(2) }.toMap()
            page.forEach { all ->
                val id = all[0] as Long
                // The raw data blob is the last column; it is spread into the detail columns instead of written out
                val data = all.last() as String?
                val extra = if (details.isEmpty()) emptyMap() else SoloImport.details(data).toMap()
                // subList drops the id and the data, so a 19-value row keeps the 17 visible
                // columns.
                row(
                    all.subList(1, all.size - 1) +
                        fields.map { answers[id to it.first] } +
                        details.map { extra[it] },
                )
            }
        }
    }

    /**
     * Reads all calls, including those whose customer row no longer exists.
     */
    private fun calls(row: (List<Any?>) -> Unit) {
        var after = 0L
        while (true) {
            val page = sql.query(
                """select k.rowid, k.placed_at, c.name, c.phone, k.phone_last4, l.name, coalesce(o.label, k.result_code), k.talk_seconds,
                          k.notes, k.callback_at
                     from calls k left join customers c on c.id = k.customer_id left join lists l on l.id = k.list_id
                          left join result_options o on o.code = k.result_code
                    where k.rowid > ? order by k.rowid limit $PAGE""",
                after,
            ) {
                // A missing customer name gives "Deleted customer"; a missing phone falls back to
                // the last four digits, so 1234 becomes ****1234; a null result gives "Not saved".
                listOf<Any?>(
                    it.long(0), at(it.long(1)), it.string(2) ?: "Deleted customer",
                    it.string(3) ?: it.string(4)?.let { last4 -> "****$last4" }, it.string(5),
                    it.string(6) ?: "Not saved", it.int(7), it.string(8), at(it.long(9)),
                )
            }
            if (page.isEmpty()) return
            // The rowid is used only for paging and is dropped, leaving the 8 CALL_COLUMNS values.
            page.forEach { all -> row(all.drop(1)) }
            after = page.last()[0] as Long
        }
    }

    /**
     * Null gives an empty cell; 0 ms with a UTC zone gives 1970-01-01 00:00.
     */
    private fun at(ms: Long?): String = ms?.let { Instant.ofEpochMilli(it).atZone(zone).format(time) } ?: ""

    companion object {
        /**
         * Rows per query; it is placed straight into the SQL limit.
         */
        const val PAGE = 2000
        val CUSTOMER_COLUMNS = listOf(
            "Order No", "Customer Name", "Phone No", "Product Code", "Product Name", "Order Status", "CHS Status",
            "Net Month", "Order Date", "Other Orders", "List", "Status", "Attempts", "Last result", "Last call",
            "Next callback", "Notes",
        )
        val CALL_COLUMNS = listOf(
            "Time", "Customer Name", "Phone No", "List", "Result", "Talk seconds", "Notes", "Callback",
        )

        /** Name of the export file for the given day. */
        fun fileName(day: LocalDate) = "cepat-call-solo-$day.zip"
    }
}
