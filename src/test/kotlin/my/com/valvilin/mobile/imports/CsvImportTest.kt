/*
 * Tests the import path on small files made in a temporary folder. FileCheck decides a file's
 * kind, ImportSource opens it, and ImportScan reads its rows. ImportColumns then guesses which
 * column holds which field, and ImportRows, ImportPreview and ImportLimits turn the result into
 * customers, preview rows and size checks. scan() chains the first three steps so each test starts
 * from a scanned file.
 */
package my.com.valvilin.mobile.imports

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CsvImportTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Writes the text in the given charset so tests can feed bytes that aren't UTF-8.
     */
    private fun file(text: String, charset: java.nio.charset.Charset = Charsets.UTF_8) =
        tmp.newFile().apply { writeBytes(text.toByteArray(charset)) }

    private fun scan(f: File, onRow: (Int) -> Unit = {}) =
        ImportScan.scan(ImportSource(f, FileCheck.kind(f)).open(), onRow = onRow)

    @Test fun csvFileIsScannedGuessedCheckedAndPreviewed() {
        val f = file(
            "No,Customer Name,Phone No.,Product,Order No,Remarks,Region\n" +
                "1,Ali,012-345 6789,TV,A1,\"call pm,\nafter 3\",North\r\n" +
                "2,Siti,6.01987E+10,Fridge,A2,,South\n" +
                "3,Bob,0312345678,Fan,A3,,East\n" +
                ",,,,,,\n\n"
        )
        val scan = scan(f)
        // Four rows: the header and three customers, with the quoted line break kept inside one
        // field, and the row of empty cells and the blank line not counted.
        assertEquals(4, scan.rows)
        val map = ImportColumns.guess(scan.first)
        assertEquals(
            mapOf(Field.PHONE to 2, Field.NAME to 1, Field.ORDER_NO to 4, Field.PRODUCT to 3, Field.NOTES to 5),
            map.fields,
        )
        // The unmatched Region column goes to extras, while the No column is in neither the fields
        // nor the extras.
        assertEquals(listOf(6), map.extras)
        assertEquals(3, scan.dataRows(map))
        // Three data rows with no customers yet on the phone give no message and no cut, with room
        // for 100,000.
        assertEquals(ImportLimits.Check(null, null, 3, 100_000), ImportLimits.check(scan.dataRows(map), 0))
        // The phone loses its dash and space, the quoted note keeps its comma and line break, and
        // Region becomes a detail pair.
        assertEquals(
            RowOutcome.Add(ImportCustomer("Ali", "0123456789", product = "TV", orderNo = "A1",
                notes = "call pm,\nafter 3", details = listOf("Region" to "North"))),
            ImportRows.read(scan.first[1], map),
        )
        // The number in E notation is flagged as shortened and the 03 number as not mobile, so
        // neither row shows a phone.
        assertEquals(
            listOf(
                PreviewRow("Ali", "0123456789", "TV", null),
                PreviewRow("Siti", null, null, Skip.SHORTENED.label),
                PreviewRow("Bob", null, null, Skip.NOT_MOBILE.label),
            ),
            ImportPreview.rows(scan, map),
        )
        // sample for column 2 gives the first row's phone in its cleaned form.
        assertEquals("0123456789", ImportPreview.sample(scan, map, 2))
    }

    @Test fun fileKindsAndReadingDetails() {
        // Refused files name their problem; a zip is only an .xlsx with a workbook inside.
        assertEquals(FileCheck.EMPTY, runCatching { FileCheck.kind(file("")) }.exceptionOrNull()?.message)
        val zip = tmp.newFile().apply {
            java.util.zip.ZipOutputStream(outputStream()).use { it.putNextEntry(java.util.zip.ZipEntry("a.txt")) }
        }
        assertEquals(FileCheck.NOT_A_SHEET, runCatching { FileCheck.kind(zip) }.exceptionOrNull()?.message)
        assertEquals(FileCheck.NOT_A_SHEET, runCatching { FileCheck.kind(file("%PDF-1.4\n")) }.exceptionOrNull()?.message)

        // Separators: an Excel sep= line wins and is consumed; otherwise the one giving even rows.
        val sep = scan(file("sep=;\r\nName;Phone\nAli;0123456789"))
        assertEquals(listOf(listOf("Name", "Phone"), listOf("Ali", "0123456789")), sep.first)
        val sniffed = CsvReader.open(file("Name;Phone;Product\nAli;0123456789;TV\nSiti;0198765432;Fan"))
        assertEquals(';', sniffed.use { it.separator })
        // A file that isn't UTF-8 is read as windows-1252; a UTF-16 BOM is honoured.
        assertEquals(listOf("Café", "1"), scan(file("Café,1", Charsets.ISO_8859_1)).first[0])
        assertEquals(listOf("Ali", "0123456789"), scan(file("\uFEFFAli,0123456789", Charsets.UTF_16LE)).first[0])
    }

    @Test fun headerlessFilesAndCounting() {
        // Row 1 holding a mobile is data: the phone column is found by its values.
        val rows = (1..1200).joinToString("\n") { "Cust $it,x,01${(10000000 + it)}" }
        val counted = mutableListOf<Int>()
        // The trailing blank and space-only lines are not counted as rows.
        val scan = scan(file(rows + "\n\n \n"), onRow = { counted += it })
        assertEquals(1200, scan.rows)
        // Only the first ImportScan.KEEP rows are kept, while onRow reports progress at 500 and
        // 1,000.
        assertEquals(ImportScan.KEEP, scan.first.size)
        assertEquals(listOf(500, 1000), counted)
        val map = ImportColumns.guess(scan.first)
        assertEquals(false, map.headings)
        assertEquals(mapOf(Field.PHONE to 2), map.fields)
        assertEquals(1200, scan.dataRows(map))
        // With no headings, extras are named by column letter: A and B.
        assertEquals(listOf("Column A", "Column B"), map.extras.map(map::columnName))
        assertNull(ImportPreview.rows(scan, map)[0].problem)

        // Among header-matched phone columns the one with mobiles wins; with() moves a column.
        val headed = ImportColumns.guess(listOf(listOf("Name", "Tel", "Mobile"), listOf("Ali", "0312345678", "0123456789")))
        // Tel and Mobile both match a phone heading; Mobile wins because its value is a mobile
        // number.
        assertEquals(mapOf(Field.PHONE to 2, Field.NAME to 0), headed.fields)
        // with() moves NAME to column 2 and drops PHONE, which was in that column.
        assertEquals(mapOf(Field.NAME to 2), headed.with(Field.NAME, 2).fields)
    }

    @Test fun limitsOfOneImport() {
        // 25,000 rows are over one import's 20,000 limit, so only the first 20,000 are taken.
        val rows = ImportLimits.check(25_000, 0)
        assertEquals("This file has 25,000 rows. One import takes up to 20,000.", rows.message)
        assertEquals(20_000, rows.firstN)
        // With 99,000 customers on the phone only 1,000 more fit, so all 5,000 rows are read but
        // only 1,000 are taken.
        val room = ImportLimits.check(5_000, 99_000)
        assertEquals(listOf(1_000, 5_000, 1_000), listOf(room.firstN, room.rowsToRead, room.room))
        assertEquals(true, room.message!!.startsWith("Your phone has 99,000 customers."))
        // A full phone reads no rows at all.
        val full = ImportLimits.check(10, 100_000)
        assertEquals(0, full.rowsToRead)
        assertEquals(true, full.message!!.startsWith("Your phone is full"))
    }
}
