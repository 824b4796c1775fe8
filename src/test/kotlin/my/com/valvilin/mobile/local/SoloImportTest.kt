/*
 * Runs the solo import on a CSV file against a TestSolo database, using the same scan and column
 * guess that request builds. The file's six rows cover, in order: an added row, a row shortened by
 * Excel, a merge into an existing customer, a duplicate within the file, a do-not-call number and
 * a row over the customer cap. Each run gets its own freshly opened ImportSource, and request
 * scans the file again every time it is called.
 */
package my.com.valvilin.mobile.local

import java.io.File
import my.com.valvilin.mobile.imports.FileKind
import my.com.valvilin.mobile.imports.ImportColumns
import my.com.valvilin.mobile.imports.ImportScan
import my.com.valvilin.mobile.imports.ImportSource
import my.com.valvilin.mobile.imports.Skip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoloImportTest {
    private val t = TestSolo()
    /**
     * The nanoTime suffix gives each test instance its own folder.
     */
    private val dir = File(System.getProperty("java.io.tmpdir"), "solo-import-${System.nanoTime()}").apply { mkdirs() }
    private val csv = File(dir, "people.csv").apply {
        writeText("No,Customer Name,Phone No.,Product,Remarks,Region\n1,Ali,012-345 6789,TV,call pm,North\n" +
            "2,Siti,6.01987E+10,Fridge,,South\n3,Bob,0171234567,Fan,,\n4,Dup,0123456789,Radio,again,East\n" +
            "5,Dnc,0198765432,,,\n6,Over,0111234567,,,\n")
    }

    private fun request(list: Long? = null, name: String? = "People"): ImportRequest {
        val scan = ImportScan.scan(ImportSource(csv, FileKind.CSV).open())
        val map = ImportColumns.guess(scan.first)
        // Skipped rows are written to skipped.csv in the same folder.
        return ImportRequest(csv.name, null, map, scan.dataRows(map), scan.dataRows(map), list, name, File(dir, "skipped.csv"))
    }

    @Test fun fileRowsAreAddedMergedAndSkipped() {
        val old = t.list("Old")
        val bob = t.customer(old, "Bob", "0171234567")
        t.backend.setup.addDnc("0198765432")
        // Fill the phone up to one place below the cap.
        t.sql.exec("""with recursive n(i) as (select 1 union all select i + 1 from n where i < ?)
            insert into customers (list_id, name, status, attempts, created_at, updated_at) select ?, 'x', 'new', 0, 0, 0 from n""",
            SoloLists.CUSTOMERS_MAX - 2, old)
        val r = t.backend.imports.run(request(), ImportSource(csv, FileKind.CSV).open())

        // One row is added (Ali) and two are merged: Bob into the existing Bob, and Dup into Ali,
        // who was added earlier in the same run. All 6 rows are read.
        assertEquals(listOf(1, 2, 6), listOf(r.added, r.merged, r.rowsRead))
        assertEquals(mapOf(Skip.SHORTENED to 1, Skip.DNC to 1, Skip.FULL to 1), r.skipped)
        assertEquals(listOf("Added 1 customer to 'People'.", "2 rows have numbers already on the phone: added to that customer.",
            "Skipped 3 rows: Number shortened by Excel 1, On Do not call 1, Over the 100,000 customer limit 1."), r.lines())
        // The skipped file repeats the header with a Reason column added, starts with a byte order
        // mark and uses CRLF line ends.
        assertEquals(listOf("\ufeffNo,Customer Name,Phone No.,Product,Remarks,Region,Reason", "2,Siti,6.01987E+10,Fridge,,South,Number shortened by Excel"),
            r.skippedFile!!.readText().split("\r\n").take(2))
        val ali = t.backend.lists.customers(r.listId).customers.single()
        assertEquals("Ali", ali.name)
        val lead = kotlinx.coroutines.runBlocking { t.backend.customer(ali.id) }
        // The unmapped Region column becomes a detail, and the Remarks of both Ali and Dup become
        // history notes, newest first.
        assertEquals(listOf("Region" to "North"), lead.lead.details)
        assertEquals(listOf("again", "call pm"), lead.history.map { it.note })
        // Merging fills in Bob's product from the file.
        assertEquals("Fan", one(t.sql, "select product from customers where id = ?", bob) { it.string(0) })
        assertEquals(listOf(ImportLine("people.csv", t.clock, 1, 6)), t.backend.imports.importsOf(r.listId))
    }

    @Test fun stoppedOrEmptyImportsLeaveNoList() {
        // A stop callback that returns true aborts the run with ImportCancelled, and no list is
        // left behind.
        val stopped = runCatching { t.backend.imports.run(request(), ImportSource(csv, FileKind.CSV).open(), stop = { true }) }
        assertTrue(stopped.exceptionOrNull() is ImportCancelled)
        assertEquals(0, t.backend.lists.lists().size)

        val full = t.list("Full")
        // Each data row is added to Full directly. runCatching lets rows the backend refuses, such
        // as the shortened number, fail without stopping the loop.
        csv.readLines().drop(1).forEach { line -> line.split(',').let { runCatching { t.customer(full, it[1], it[2]) } } }
        val r = t.backend.imports.run(request(), ImportSource(csv, FileKind.CSV).open())
        // Every row is now either a duplicate or refused, so nothing is added and the list named
        // "People" is not created.
        assertEquals(listOf("Nothing was added, so the list 'People' was not made."), r.lines().take(1))
        assertEquals(listOf("Full"), t.backend.lists.lists().map { it.name })
    }
}
