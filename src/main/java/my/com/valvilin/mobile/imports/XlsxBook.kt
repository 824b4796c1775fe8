/*
 * Reads an .xlsx workbook, which is a zip of XML parts: the sheet list from xl/workbook.xml and its
 * relations, the shared strings, and one sheet's rows as a RowReader. Each part gets its own parser
 * from the factory ImportSource hands over. The zip stays open until close, so a sheet can stream.
 */
package my.com.valvilin.mobile.imports

import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.math.BigDecimal
import java.net.URI
import java.util.zip.ZipFile
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParser.END_DOCUMENT
import org.xmlpull.v1.XmlPullParser.END_TAG
import org.xmlpull.v1.XmlPullParser.START_TAG

class XlsxBook(file: File, private val parser: () -> XmlPullParser) : Closeable {

    private val zip = ZipFile(file)
    private var stringsPath: String? = null

    /** The workbook's worksheets in tab order; chart sheets are left out. */
    val sheets: List<XlsxSheet>

    init {
        try {
            // Relationship id to (type, part path); targets are relative to xl/ or absolute.
            val rels = HashMap<String, Pair<String, String>>()
            part("xl/_rels/workbook.xml.rels") { p ->
                p.each("Relationship") {
                    val path = URI("/xl/workbook.xml").resolve(p.attr("Target").orEmpty()).path.removePrefix("/")
                    val type = p.attr("Type").orEmpty()
                    if (type.endsWith("/sharedStrings")) stringsPath = path
                    rels[p.attr("Id").orEmpty()] = type to path
                }
            }
            val named = part("xl/workbook.xml") { p ->
                buildList { p.each("sheet") { rels[p.attr("id")]?.let { add(p.attr("name").orEmpty() to it) } } }
            }.orEmpty()
            sheets = named.filter { it.second.first.endsWith("/worksheet") }
                .map { (name, rel) -> XlsxSheet(name, rel.second, rowsHint(rel.second)) }
            if (sheets.isEmpty()) throw ImportProblem(FileCheck.EMPTY)
        } catch (e: Exception) {
            zip.closeQuietly()
            throw e as? ImportProblem ?: ImportProblem(FileCheck.NOT_A_SHEET)
        }
    }

    /** Read only when a sheet is, and shared by every cell of type "s". */
    private val strings: List<String> by lazy {
        stringsPath?.let { path -> part(path) { p -> buildList { p.each("si") { add(text(p, "si")) } } } }.orEmpty()
    }

    /**
     * The sheet's rows, each padded from column A by its cells' references. A gap between rows
     * gives blank rows, as a CSV saved from the sheet would have. Numbers come as written, without
     * ".0" or an exponent, so a phone number keeps its digits.
     */
    fun rows(sheet: XlsxSheet): RowReader {
        val input = zip.getEntry(sheet.path)?.let { zip.getInputStream(it) }
            ?: throw ImportProblem(FileCheck.NOT_A_SHEET)
        val p = open(input)
        return object : RowReader {
            var at = 0
            var ahead: Pair<Int, List<String>>? = null

            override fun next(): List<String>? {
                val (n, cells) = ahead ?: readRow(p, at) ?: return null
                if (at > 0 && n > at + 1) {
                    ahead = n to cells
                    at++
                    return emptyList()
                }
                ahead = null
                at = n
                return cells
            }

            override fun close() = input.close()
        }
    }

    override fun close() = zip.close()

    /** The next row's number and cells, or null at the end of the sheet. */
    private fun readRow(p: XmlPullParser, last: Int): Pair<Int, List<String>>? {
        while (p.next() != END_DOCUMENT) {
            if (p.eventType != START_TAG || p.name != "row") continue
            val n = p.attr("r")?.toIntOrNull() ?: (last + 1)
            val cells = ArrayList<String>()
            var col = -1
            var type: String? = null
            var value: String? = null
            while (p.next() != END_TAG || p.name != "row") {
                if (p.eventType == START_TAG) when (p.name) {
                    "c" -> {
                        col = p.attr("r")?.let { ref ->
                            ref.takeWhile { it.isLetter() }.fold(0) { a, ch -> a * 26 + (ch.uppercaseChar() - 'A' + 1) } - 1
                        }?.takeIf { it >= 0 } ?: (col + 1)
                        type = p.attr("t")
                        value = null
                    }
                    "v" -> value = p.nextText()
                    "is" -> value = text(p, "is")
                } else if (p.eventType == END_TAG && p.name == "c" && value != null) {
                    val v: String = value
                    val text = when (type) {
                        "s" -> v.trim().toIntOrNull()?.let { strings.getOrNull(it) }.orEmpty()
                        "b" -> if (v.trim() == "1") "TRUE" else "FALSE"
                        null, "n" -> runCatching { BigDecimal(v.trim()).stripTrailingZeros().toPlainString() }.getOrDefault(v)
                        else -> v
                    }
                    while (cells.size <= col) cells.add("")
                    cells[col] = text
                }
            }
            return n to cells
        }
        return null
    }

    /** The rows `<dimension ref="A1:G501">` gives, or null without one. */
    private fun rowsHint(path: String): Int? = part(path) { p ->
        while (p.next() != END_DOCUMENT) {
            if (p.eventType != START_TAG) continue
            if (p.name == "sheetData") break
            if (p.name == "dimension") {
                val rows = p.attr("ref").orEmpty().split(':').map { it.dropWhile { c -> c.isLetter() }.toIntOrNull() }
                val first = rows.first() ?: break
                return@part (rows.last() ?: first) - first + 1
            }
        }
        null
    }

    /** The text runs up to [end], leaving out phonetic guides. */
    private fun text(p: XmlPullParser, end: String): String {
        val text = StringBuilder()
        var phonetic = false
        while (p.next() != END_TAG || p.name != end) {
            if (p.name == "rPh") phonetic = p.eventType == START_TAG
            else if (p.eventType == START_TAG && p.name == "t" && !phonetic) text.append(p.nextText())
        }
        return text.toString()
    }

    private fun <T> part(path: String, read: (XmlPullParser) -> T): T? =
        zip.getEntry(path)?.let { entry -> zip.getInputStream(entry).use { read(open(it)) } }

    private fun open(input: InputStream): XmlPullParser = parser().apply {
        setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        setInput(input, null)
    }

    /** Calls [block] at each start of [tag], matched by local name whatever its prefix. */
    private fun XmlPullParser.each(tag: String, block: () -> Unit) {
        while (next() != END_DOCUMENT) if (eventType == START_TAG && name == tag) block()
    }

    /** An attribute by local name, so `r:id` is found as "id" whatever the prefix. */
    private fun XmlPullParser.attr(name: String): String? =
        (0 until attributeCount).firstOrNull { getAttributeName(it) == name }?.let { getAttributeValue(it) }
}
