/*
 * Parses delimited text into rows of string fields, one record per call to next, reading
 * characters one at a time with a single slot of pushback. open prepares the input from a file.
 * charsetOf picks the encoding and the BOM length, and text decodes a leading sample on a separate
 * stream. That sample decides the separator, either from an Excel sep= line or by trial-parsing it
 * with each candidate through this same parser. The real stream is then reopened, the BOM bytes
 * and any directive characters are consumed, and the caller reads rows until null and then closes
 * the reader.
 */
package my.com.valvilin.mobile.imports

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.Reader
import java.io.StringReader
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * A streaming CSV reader:
 *
 *   - quoted fields may contain `separator`s, CR / LF line breaks and
 *     escaped `""` quotes;
 *   - CR, LF and CRLF all end a record;
 *   - the input is read lazily, one row at a time.
 *
 * A `"` inside an unquoted field is taken as a literal character.
 *
 * Use it as a [RowReader]: open the file, read rows until `null`, then
 * close it.
 */
class CsvReader private constructor(
    private val input: Reader,
    val separator: Char,
    val charset: Charset
) : RowReader {

    /**
     * Set once end of input is reached, so every later call returns null without reading the input
     * again.
     */
    private var done = false

    // One character of lookahead pushed back by [next].
    private var pushed = NO_CHAR

    /**
     * Fields are split only outside quotes: a doubled quote inside a quoted field yields one
     * quote, while a single quote closes the field and the character after it is pushed back to be
     * handled normally. For example, the line a,"b,""c""" gives [a, b,"c"].
     */
    override fun next(): List<String>? {
        if (done) return null
        val fields = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        var started = false

        while (true) {
            val code = read()
            // At end of input an unterminated quoted field is returned as read so far; null comes
            // back only when this record has consumed no characters.
            if (code < 0) {
                done = true
                // The final record may end without a newline.
                if (!started) return null
                fields.add(field.toString())
                return fields
            }
            val ch = code.toChar()
            when {
                quoted -> when {
                    ch != '"' -> field.append(ch)
                    else -> {
                        val next = read()
                        if (next == '"'.code) {
                            field.append('"')
                        } else {
                            quoted = false
                            pushed = next
                        }
                    }
                }

                // A quote opens quoting only at an empty field; once the field has text, as in
                // ab"c, the quote stays a literal character.
                ch == '"' -> {
                    if (field.isEmpty()) {
                        quoted = true
                    } else {
                        field.append(ch)
                    }
                }

                ch == separator -> {
                    fields.add(field.toString())
                    field.setLength(0)
                }

                // If a CR is not followed by LF, that character is pushed back so the next record
                // starts with it; a pushed -1 makes the next call end the input.
                ch == '\r' -> {
                    val next = read()
                    if (next != '\n'.code) pushed = next
                    fields.add(field.toString())
                    return fields
                }

                // An empty line yields a single empty field, [""], not an empty list.
                ch == '\n' -> {
                    fields.add(field.toString())
                    return fields
                }

                else -> field.append(ch)
            }
            // Reached only for characters that did not end the record, marking that end of input
            // must still return this record.
            started = true
        }
    }

    /** The pushed-back character if there is one, else the next one from [input]. */
    private fun read(): Int {
        // Returning the slot also empties it, so each pushed value is delivered exactly once.
        if (pushed != NO_CHAR) {
            return pushed.also { pushed = NO_CHAR }
        }
        return input.read()
    }

    override fun close() = input.close()

    companion object {
        /**
         * Opens a CSV: decodes in the file's own charset, detects the
         * column separator (honouring a leading `sep=` directive as
         * Excel writes it) and skips past that directive.
         */
        fun open(file: File): CsvReader {
            val (charset, skip) = charsetOf(file)
            // The first characters feed both the `sep=` check and the
            // separator sniff.
            val head = text(file, charset, skip, BUFFER)
            // The regex is anchored at the start of the sample, so a directive counts only as the
            // very first line after the BOM, and its captured character becomes the separator.
            val directive = SEP_DIRECTIVE.find(head)
            val separator = directive?.groupValues?.get(1)?.single()
                ?: separator(head)
            // The sample was decoded on its own stream, so parsing starts from a fresh stream
            // positioned past the BOM bytes.
            val source = FileInputStream(file).also { skipBytes(it, skip) }
            val input = BufferedReader(InputStreamReader(source, charset), BUFFER)
            // Consumes exactly the matched characters, including the line break; for example,
            // sep=;\r\n is seven characters, so the first row read is the next line.
            directive?.let { repeat(it.value.length) { input.read() } }
            return CsvReader(input, separator, charset)
        }

        /**
         * Sniffs the charset from a BOM, else UTF-8 if the bytes decode
         * cleanly, else Windows-1252. Also returns how many bytes to skip
         * to drop a BOM.
         */
        internal fun charsetOf(file: File): Pair<Charset, Int> {
            val bom = ByteArray(3)
            // Fewer than three bytes, or -1 for an empty file, fall through the BOM checks; an
            // empty file then decodes as valid UTF-8.
            val read = FileInputStream(file).use { it.read(bom) }
            return when {
                read >= 3 && bom[0] == 0xEF.toByte() && bom[1] == 0xBB.toByte() && bom[2] == 0xBF.toByte() ->
                    Charsets.UTF_8 to 3

                read >= 2 && bom[0] == 0xFF.toByte() && bom[1] == 0xFE.toByte() ->
                    Charsets.UTF_16LE to 2

                read >= 2 && bom[0] == 0xFE.toByte() && bom[1] == 0xFF.toByte() ->
                    Charsets.UTF_16BE to 2

                isUtf8(file) -> Charsets.UTF_8 to 0
                else -> WINDOWS_1252 to 0
            }
        }

        // Decodes the whole file with a decoder that reports malformed or unmappable input, so one
        // bad byte sequence anywhere selects Windows-1252, and the time taken grows with file
        // size.
        private fun isUtf8(file: File): Boolean {
            val strict = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            return try {
                InputStreamReader(FileInputStream(file), strict).use { reader ->
                    val buffer = CharArray(BUFFER)
                    while (reader.read(buffer) >= 0) {
                        // discard
                    }
                }
                true
            } catch (_: CharacterCodingException) {
                false
            }
        }

        // skip may skip fewer bytes than asked for, so this loops; a non-positive result stops it
        // at end of file instead of spinning.
        private fun skipBytes(input: FileInputStream, n: Int) {
            var left = n.toLong()
            while (left > 0) {
                val skipped = input.skip(left)
                if (skipped <= 0) break
                left -= skipped
            }
        }

        /**
         * The first [max] characters of the file, decoded in [charset]
         * after skipping [skip] leading bytes, read on a stream of its own.
         */
        private fun text(file: File, charset: Charset, skip: Int, max: Int): String {
            val source = FileInputStream(file).also { skipBytes(it, skip) }
            return InputStreamReader(source, charset).use { r ->
                val buf = CharArray(max)
                var n = 0
                // read may return fewer characters than requested, so this loops until max
                // characters are read or input ends.
                while (n < max) {
                    val count = r.read(buf, n, max - n)
                    if (count < 0) break
                    n += count
                }
                String(buf, 0, n)
            }
        }

        /**
         * The CSV's column separator. The trailing partial line is
         * dropped; then each candidate parses up to [SNIFF] rows, and the
         * most common width among rows of at least two columns, times
         * how often it occurs, is its score. The highest score wins,
         * ties going to the earlier candidate.
         */
        internal fun separator(text: String): Char {
            // Cutting at the last CR or LF keeps a row truncated by the sample limit from skewing
            // the widths. For a,b\nc,d\ne, the head a,b\nc,d scores 2 rows of width 2, giving 4
            // for the comma and 0 for the semicolon and tab, whose rows have one column.
            val head = text.lastIndexOfAny(charArrayOf('\n', '\r'))
                .takeIf { it > 0 }?.let { text.substring(0, it) } ?: text
            return CANDIDATES.maxBy { sep ->
                val reader = CsvReader(StringReader(head), sep, Charsets.UTF_8)
                val widths = HashMap<Int, Int>()
                var rows = 0
                while (rows < SNIFF) {
                    val row = reader.next() ?: break
                    rows++
                    if (row.size >= 2) widths.merge(row.size, 1, Int::plus)
                }
                (widths.entries.maxByOrNull { it.value }?.let { it.key * it.value } ?: 0)
            }
        }

        /** Characters read ahead for the separator sniff, and the reader's buffer size. */
        private const val BUFFER = 64 * 1024

        /**
         * The optional first line `sep=X` with which Excel names the
         * separator; matched case-insensitively.
         */
        private val SEP_DIRECTIVE = Regex("^sep=(.)\\s*(\r\n|\n|\r)", RegexOption.IGNORE_CASE)

        /** Rows scored per candidate separator. */
        private const val SNIFF = 50
        // Lies outside everything read returns, from -1 to 65535, so an empty slot never collides
        // with a real character or with a pushed-back end of input.
        private const val NO_CHAR = Int.MIN_VALUE
        private val CANDIDATES = listOf(',', ';', '\t')

        /** The fallback when the file is not valid UTF-8. */
        private val WINDOWS_1252 = Charset.forName("windows-1252")
    }
}
