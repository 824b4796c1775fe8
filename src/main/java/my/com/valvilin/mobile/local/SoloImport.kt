/*
 * Runs a file import into the Solo database and lists the imports of a list. run reads the rows
 * again through the RowReader, skips the heading row, and turns each row into a new customer, a
 * merge into the customer that already has the number, or a skip with its reason. It all happens
 * in one transaction, so stopping the import adds nothing. customers.data holds the extra columns
 * as a JSON array of [label, value] pairs, which details reads back.
 */
package my.com.valvilin.mobile.local

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import my.com.valvilin.mobile.imports.ImportCustomer
import my.com.valvilin.mobile.imports.RowOutcome
import my.com.valvilin.mobile.imports.ImportRows
import my.com.valvilin.mobile.imports.RowReader
import my.com.valvilin.mobile.imports.Skip
import my.com.valvilin.mobile.imports.thousands

/** File imports of the solo mode, kept on the phone. */
class SoloImport(private val sql: Sql, private val now: () -> Long) {

    /** The finished imports into [listId], newest first. */
    fun importsOf(listId: Long): List<ImportLine> = sql.query(
        "select file_name, finished_at, added, rows_in_file from imports where list_id = ? and state = 'done' " +
            "order by finished_at desc, id desc",
        listId,
    ) { ImportLine(it.string(0)!!, it.long(1)!!, it.int(2) ?: 0, it.int(3) ?: 0) }

    /**
     * Imports the rows of [rows] as [req] says and closes [rows]. [stop] is asked before each row;
     * when it says yes, everything is rolled back and [ImportCancelled] thrown. [progress] gets the
     * number of data rows read, every 100 rows.
     */
    fun run(req: ImportRequest, rows: RowReader, stop: () -> Boolean = { false }, progress: (Int) -> Unit = {}): ImportResult =
        rows.use { sql.tx { write(req, rows, stop, progress) } }

    private fun write(req: ImportRequest, rows: RowReader, stop: () -> Boolean, progress: (Int) -> Unit): ImportResult {
        val started = now()
        val lists = SoloLists(sql, now) { it }
        val newList = req.listId == null
        val listId = req.listId?.also {
            if (count(sql, "select count(*) from lists where id = ?", it) == 0) throw SoloProblem(SoloLists.LIST_GONE)
        } ?: lists.createList(req.newListName ?: "")
        val listName = one(sql, "select name from lists where id = ?", listId) { it.string(0) }!!
        var room = SoloLists.CUSTOMERS_MAX - lists.customerCount()
        var added = 0
        var merged = 0
        var read = 0
        val skipped = linkedMapOf<Skip, Int>()
        val skippedRows = mutableListOf<List<String>>()
        var heading: List<String>? = null
        if (req.map.headings) heading = rows.next()
        while (read < req.rowsToRead) {
            val row = rows.next() ?: break
            if (stop()) throw ImportCancelled()
            read++
            val outcome = when (val o = ImportRows.read(row, req.map)) {
                is RowOutcome.Add -> when {
                    count(sql, "select count(*) from dnc where phone = ?", o.customer.phone) > 0 -> RowOutcome.Skipped(Skip.DNC)
                    merge(o.customer) -> RowOutcome.Merged(o.customer.name, o.customer.phone)
                    room <= 0 -> RowOutcome.Skipped(Skip.FULL)
                    else -> { add(listId, o.customer); room--; o }
                }
                else -> o
            }
            when (outcome) {
                is RowOutcome.Add -> added++
                is RowOutcome.Merged -> merged++
                is RowOutcome.Skipped -> {
                    skipped[outcome.reason] = (skipped[outcome.reason] ?: 0) + 1
                    skippedRows.add(row + outcome.reason.label)
                }
            }
            if (read % 100 == 0) progress(read)
        }
        val listKept = !newList || added > 0
        var importId = 0L
        if (listKept) {
            val t = now()
            sql.exec(
                """insert into imports (list_id, file_name, sheet, rows_in_file, rows_read, added, merged, skipped, state, started_at, finished_at)
                        values (?, ?, ?, ?, ?, ?, ?, ?, 'done', ?, ?)""",
                listId, req.fileName, req.sheet, req.rowsInFile, read, added, merged,
                skipped.entries.joinToString(",") { "${it.key.name}=${it.value}" }, started, t,
            )
            importId = one(sql, "select max(id) from imports") { it.long(0) }!!
            sql.exec("update lists set updated_at = ? where id = ?", t, listId)
        } else {
            sql.exec("delete from lists where id = ?", listId)
        }
        val skippedFile = req.skippedOut?.takeIf { skippedRows.isNotEmpty() }
            ?.also { writeSkipped(it, heading, skippedRows) }
        val skippedCount = skipped.values.sum()
        return ImportResult(
            importId, listId, listName, req.rowsInFile, read, added, merged, skipped, skippedFile,
            mergedLine = if (merged == 0) null
            else "${thousands(merged)} row${if (merged == 1) " has a number" else "s have numbers"} already on the phone: added to that customer.",
            skippedLine = if (skippedCount == 0) null
            else "Skipped ${thousands(skippedCount)} row${if (skippedCount == 1) "" else "s"}: " +
                skipped.entries.joinToString(", ") { "${it.key.label} ${thousands(it.value)}" } + ".",
            listKept = listKept,
        )
    }

    /** Puts the row into the customer that has its number: empty columns are filled and the notes
     *  kept as a note. False when no customer has the number. */
    private fun merge(c: ImportCustomer): Boolean {
        val id = one(sql, "select id from customers where phone = ?", c.phone) { it.long(0) } ?: return false
        val t = now()
        sql.exec(
            """update customers set product = coalesce(product, ?), product_code = coalesce(product_code, ?),
                      order_no = coalesce(order_no, ?), order_date = coalesce(order_date, ?), order_status = coalesce(order_status, ?),
                      chs_status = coalesce(chs_status, ?), net_month = coalesce(net_month, ?), other_orders = coalesce(other_orders, ?),
                      data = coalesce(data, ?), updated_at = ? where id = ?""",
            c.product, c.productCode, c.orderNo, c.orderDate, c.orderStatus, c.chsStatus, c.netMonth, c.otherOrders,
            data(c.details), t, id,
        )
        note(id, c.notes, t)
        return true
    }

    private fun add(listId: Long, c: ImportCustomer) {
        val t = now()
        sql.exec(
            """insert into customers (list_id, name, phone, phone_last4, product, product_code, order_no, order_date, order_status,
                      chs_status, net_month, other_orders, status, attempts, data, created_at, updated_at)
                    values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'new', 0, ?, ?, ?)""",
            listId, c.name, c.phone, c.phone.takeLast(4), c.product, c.productCode, c.orderNo, c.orderDate, c.orderStatus,
            c.chsStatus, c.netMonth, c.otherOrders, data(c.details), t, t,
        )
        note(one(sql, "select id from customers where phone = ?", c.phone) { it.long(0) }!!, c.notes, t)
    }

    private fun note(customerId: Long, notes: String?, t: Long) {
        if (notes == null) return
        sql.exec(
            """insert into customer_history (customer_id, at, kind, old_status, new_status, note)
                    select id, ?, 'note', status, status, ? from customers where id = ?""",
            t, notes, customerId,
        )
    }

    /** The skipped rows as CSV, each with its reason last, under the file's heading row if it had one. */
    private fun writeSkipped(to: File, heading: List<String>?, rows: List<List<String>>) {
        val lines = listOfNotNull(heading?.plus("Reason")) + rows
        to.writeText("\uFEFF" + lines.joinToString("") { r -> r.joinToString(",") { SoloReports.cell(it) } + "\r\n" })
    }

    companion object {
        /** The extra columns of a customer, from the data column; empty when there are none. */
        fun details(data: String?): List<Pair<String, String>> =
            if (data.isNullOrBlank()) emptyList()
            else runCatching {
                Json.parseToJsonElement(data).jsonArray.map {
                    val pair = it.jsonArray
                    pair[0].jsonPrimitive.content to pair[1].jsonPrimitive.content
                }
            }.getOrDefault(emptyList())

        private fun data(details: List<Pair<String, String>>): String? =
            if (details.isEmpty()) null
            else JsonArray(details.map { JsonArray(listOf(JsonPrimitive(it.first), JsonPrimitive(it.second))) }).toString()
    }
}
