/*
 * Builds small xlsx workbooks as zip archives in a temporary folder, then checks that FileCheck,
 * ImportSource, ImportScan, ImportColumns and ImportRows read them from start to finish. The first
 * test follows one workbook through four stages: listing its sheets, scanning the cells of one
 * sheet, guessing the header columns and turning each data row into an outcome. The second test
 * checks that a workbook with only a chartsheet, and a workbook with malformed XML, are refused
 * with FileCheck messages. Every call to xlsx asks the TemporaryFolder rule for the same
 * "book.xlsx" name, so an earlier file must be deleted before a second call in the same test.
 */
package my.com.valvilin.mobile.imports

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Robolectric for the platform's XML parser, which ImportSource hands to XlsxBook. */
@RunWith(RobolectricTestRunner::class)
class XlsxImportTest {
    @get:Rule val tmp = TemporaryFolder()

    private val main = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
    private val rel = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"

    /**
     * Writes workbook.xml around the given sheet elements and workbook.xml.rels around the given
     * relationships, then each extra (zip path, XML text) pair in the order given. Text is encoded
     * as UTF-8 by toByteArray, which keeps the non-ASCII phonetic run readable.
     */
    private fun xlsx(sheets: String, rels: String, vararg parts: Pair<String, String>): File =
        tmp.newFile("book.xlsx").apply {
            // use closes the stream, which writes the zip's central directory; without that step
            // the file cannot be read back as an archive.
            ZipOutputStream(outputStream()).use { zip ->
                val all = listOf(
                    "xl/workbook.xml" to """<?xml version="1.0" encoding="UTF-8" standalone="yes"?>
                        <workbook xmlns="$main" xmlns:r="$rel"><sheets>$sheets</sheets></workbook>""",
                    "xl/_rels/workbook.xml.rels" to
                        """<Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships">$rels</Relationships>""",
                ) + parts
                for ((name, text) in all) {
                    zip.putNextEntry(ZipEntry(name))
                    zip.write(text.toByteArray())
                }
            }
        }

    /**
     * The Type attribute is the relationships namespace joined to the short type, such as
     * "worksheet", "chartsheet" or "sharedStrings".
     */
    private fun relation(id: String, type: String, target: String) =
        """<Relationship Id="$id" Type="$rel/$type" Target="$target"/>"""

    @Test fun workbookSheetIsReadThroughTheImport() {
        // The sheet order is Notes, Chart, Leads. Leads points to an absolute "/xl/..." target and
        // Notes to a relative one. Shared string 3 is made of two runs plus a phonetic run. Sheet2
        // uses an "x:" prefix, has a dimension of A1:E4 and has no row 3. It also holds a styled
        // empty cell, a number in exponent form, a date serial, a formula cell with a cached value
        // and a boolean.
        val f = xlsx(
            """<sheet name="Notes" sheetId="1" r:id="rId1"/><sheet name="Chart" sheetId="2" r:id="rId3"/>""" +
                """<sheet name="Leads" sheetId="3" r:id="rId2"/>""",
            relation("rId1", "worksheet", "worksheets/sheet1.xml") +
                relation("rId2", "worksheet", "/xl/worksheets/sheet2.xml") +
                relation("rId3", "chartsheet", "chartsheets/sheet1.xml") +
                relation("rId4", "sharedStrings", "sharedStrings.xml"),
            "xl/sharedStrings.xml" to """<sst xmlns="$main"><si><t>Name</t></si><si><t>Phone</t></si>
                <si><t>Order Date</t></si><si><r><t xml:space="preserve">Ali </t></r><r><rPr><b/></rPr><t>Tan</t></r>
                <rPh sb="0" eb="1"><t>アリ</t></rPh></si></sst>""",
            "xl/worksheets/sheet1.xml" to """<worksheet xmlns="$main"><sheetData/></worksheet>""",
            "xl/worksheets/sheet2.xml" to """<x:worksheet xmlns:x="$main"><x:dimension ref="A1:E4"/><x:sheetData>
                <x:row r="1"><x:c r="A1" t="s"><x:v>0</x:v></x:c><x:c r="B1" t="s"><x:v>1</x:v></x:c>
                  <x:c r="C1" t="inlineStr"><x:is><x:t>Product</x:t></x:is></x:c><x:c r="D1" t="s"><x:v>2</x:v></x:c>
                  <x:c r="E1" t="inlineStr"><x:is><x:t>Active</x:t></x:is></x:c></x:row>
                <x:row r="2"><x:c r="A2" t="s"><x:v>3</x:v></x:c><x:c r="B2"><x:v>6.0123456789E10</x:v></x:c>
                  <x:c r="C2" s="1"/><x:c r="D2"><x:v>46200</x:v></x:c></x:row>
                <x:row r="4"><x:c r="B4" t="str"><x:f>"0"&amp;A9</x:f><x:v>0198765432</x:v></x:c>
                  <x:c r="E4" t="b"><x:v>1</x:v></x:c></x:row>
                </x:sheetData></x:worksheet>""",
        )
        assertEquals(FileKind.XLSX, FileCheck.kind(f))
        val sheets = ImportSource.sheets(f, FileKind.XLSX)
        // The chartsheet is left out of the list. Leads takes its row hint of 4 from the last row
        // in its dimension ref, and Notes, which has no dimension element, has a null hint.
        assertEquals(listOf("Notes" to null, "Leads" to 4), sheets.map { it.name to it.rowsHint })

        val scan = ImportScan.scan(ImportSource(f, FileKind.XLSX, sheets[1]).open())
        // Row 3, which is absent from the XML, still comes out as an empty list, so rows keep
        // their places. The runs "Ali " and "Tan" are joined without the phonetic text.
        // 6.0123456789E10 becomes 60123456789. The cell after D2 is missing, so row 2 has four
        // cells. B4 uses its cached value rather than its formula, and the boolean 1 reads "TRUE".
        assertEquals(
            listOf(
                listOf("Name", "Phone", "Product", "Order Date", "Active"),
                listOf("Ali Tan", "60123456789", "", "46200"),
                emptyList(),
                listOf("", "0198765432", "", "", "TRUE"),
            ),
            scan.first,
        )
        // "Active" matches no field, so it is left out of the map.
        val map = ImportColumns.guess(scan.first)
        assertEquals(mapOf(Field.PHONE to 1, Field.NAME to 0, Field.PRODUCT to 2, Field.ORDER_DATE to 3), map.fields)
        // The phone 60123456789 is expected as 0123456789, and the serial 46200 as an ISO date.
        // The empty row is skipped as EMPTY. Row 4 has no name, so its phone is used as the name,
        // and the unmapped Active cell goes into details.
        assertEquals(
            listOf(
                RowOutcome.Add(ImportCustomer("Ali Tan", "0123456789", orderDate = "2026-06-27")),
                RowOutcome.Skipped(Skip.EMPTY),
                RowOutcome.Add(ImportCustomer("0198765432", "0198765432", details = listOf("Active" to "TRUE"))),
            ),
            scan.first.drop(1).map { ImportRows.read(it, map) },
        )
        // A sheet that is no longer there falls back to the first one.
        val gone = ImportSource(f, FileKind.XLSX, XlsxSheet("Old", "xl/worksheets/old.xml", null)).open()
        // The fallback opens Notes, whose sheetData is empty, so the first next() returns null.
        assertEquals(null, gone.use { it.next() })
    }

    @Test fun workbooksWithoutRowsAreRefused() {
        val charts = xlsx("""<sheet name="Chart" sheetId="1" r:id="rId1"/>""", relation("rId1", "chartsheet", "chartsheets/sheet1.xml"))
        // With no worksheet left after the chartsheet is dropped, listing the sheets throws with
        // the FileCheck.EMPTY message.
        assertEquals(FileCheck.EMPTY, runCatching { ImportSource.sheets(charts, FileKind.XLSX) }.exceptionOrNull()?.message)
        charts.delete()
        // The sheet element is never closed, so workbook.xml is not well-formed XML.
        val broken = xlsx("""<sheet name="A" r:id="rId1">""", relation("rId1", "worksheet", "worksheets/sheet1.xml"))
        val problem = runCatching { ImportSource(broken, FileKind.XLSX).open() }.exceptionOrNull()
        assertEquals(FileCheck.NOT_A_SHEET, (problem as ImportProblem).message)
    }
}
