/*
 * Hides CSV versus XLSX behind one RowReader. A CSV goes straight to CsvReader. An XLSX opens an
 * XlsxBook, picks a sheet and wraps the book and that sheet's rows in a single reader whose close
 * shuts both.
 */
package my.com.valvilin.mobile.imports

import android.util.Xml
import java.io.File
import org.xmlpull.v1.XmlPullParser

/**
 * Opens a file's rows whatever it is. The caller holds only a [RowReader] and never
 * learns which format it is reading — so an `.xlsx` and a `.csv` walk down exactly
 * the same pipeline.
 *
 * The XML parser is injectable; the real call sites pass nothing and get the stock
 * `Xml.newPullParser()`.
 */
class ImportSource(
    val file: File,
    val kind: FileKind,
    /** XLSX only: the sheet to read. Null reads the first one. */
    val sheet: XlsxSheet? = null,
    private val parser: () -> XmlPullParser = { Xml.newPullParser() },
) {

    /** Open the rows. Never call until a file and a sheet have both been chosen. */
    fun open(): RowReader = when (kind) {
        FileKind.CSV -> CsvReader.open(file)
        FileKind.XLSX -> {
            val book = XlsxBook(file, parser)
            // The book owns the ENTRY handle while a sheet streams; the sheet owns the row.
            val rows = try {
                // The sheet is matched by name against the freshly opened book, and a name no
                // longer present falls back to the first sheet.
                val target = sheet?.let { wanted -> book.sheets.firstOrNull { it.name == wanted.name } }
                    ?: book.sheets.first()
                book.rows(target)
            } catch (e: Exception) {
                // Choosing or opening the sheet failed — the entry handle must not leak with it.
                book.close()
                throw e
            }
            // Owns BOTH halves: the sheet's rows and the entry handle behind them.
            object : RowReader {
                override fun next(): List<String>? = rows.next()
                override fun close() {
                    // The book must come down whatever the rows did on closing.
                    runCatching { rows.close() }
                    book.close()
                }
            }
        }
    }

    companion object {
        /** The workbook's sheets; a csv has none. */
        fun sheets(
            file: File,
            kind: FileKind,
            parser: () -> XmlPullParser = { Xml.newPullParser() },
        ): List<XlsxSheet> = when (kind) {
            FileKind.CSV -> emptyList()   // a csv has no sheets to choose between
            // The book is opened only to list its sheets and is closed by use before the list
            // returns.
            FileKind.XLSX -> XlsxBook(file, parser).use { it.sheets }
        }
    }
}
