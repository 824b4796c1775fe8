/*
 * Classifies a file for import as CSV or .xlsx, or throws ImportProblem with one of the
 * user-facing messages defined here. kind checks the size limits first, then reads up to 64 KiB of
 * leading bytes and compares them with the ZIP and OLE signatures, falling back to a text
 * heuristic. A ZIP counts as .xlsx only if it opens and holds xl/workbook.xml. An OLE file is
 * always rejected, and contains scans the whole file for the encryption stream names to pick which
 * message to show.
 */
package my.com.valvilin.mobile.imports

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.util.zip.ZipFile

object FileCheck {
    /**
     * The ZIP signature alone only narrows the check, because an .xlsx package is a ZIP archive
     * and kind still looks inside it.
     */
    private val ZIP = byteArrayOf(0x50, 0x4B, 0x03, 0x04)

    /** Whether [head] looks like text: a UTF-16 BOM says yes, a PDF
     *  header or any NUL says no; otherwise at most 1% may be control
     *  characters other than tab, LF, CR and form feed. */
    internal fun looksLikeText(head: ByteArray): Boolean {
        // A UTF-16 BOM passes before the NUL test runs, since UTF-16 text of ASCII characters is
        // full of zero bytes.
        if (head.size >= 2 &&
            (head[0] == 0xFF.toByte() && head[1] == 0xFE.toByte() ||
                head[0] == 0xFE.toByte() && head[1] == 0xFF.toByte())) return true
        // PDF's magic starts with `%PDF`; checking the whole word keeps
        // a false negative from just any `%`.
        if (head.size >= 4 &&
            String(head, 0, 4, Charsets.ISO_8859_1) == "%PDF") return false
        // For a 500-byte head, 5 stray control bytes pass (500 ≤ 500) and 6 fail (600 > 500);
        // bytes from 0x80 up are never counted, so UTF-8 and single-byte encodings pass.
        var junk = 0
        for (b in head) {
            val c = b.toInt() and 0xFF
            // One NUL is the whole verdict, so reject at once.
            if (c == 0) return false
            if (c < 0x20 && c != 0x09 && c != 0x0A && c != 0x0D && c != 0x0C) junk++
        }
        // At most 1% control characters.
        return junk * 100 <= head.size
    }

    /** Tells a CSV from an `.xlsx` by the file's first bytes, or throws
     *  [ImportProblem] saying why the file can't be imported. */
    fun kind(file: File): FileKind {
        val length = file.length()
        // Both limits come from the file length before any bytes are read.
        if (length == 0L) throw ImportProblem(EMPTY)
        if (length > MAX_BYTES) throw ImportProblem(TOO_BIG)
        // Only the first 64k bytes are sniffed.
        val head = ByteArray(minOf(length, 65536L).toInt())
        FileInputStream(file).use { f ->
            var n = 0
            while (n < head.size) {
                val r = f.read(head, n, head.size - n)
                if (r < 0) break
                n += r
            }
        }
        return when {
            head.startsWith(ZIP) ->
                if (runCatching {
                        ZipFile(file).use { it.getEntry("xl/workbook.xml") != null }
                    }.getOrDefault(false)) FileKind.XLSX else throw ImportProblem(NOT_A_SHEET)

            head.startsWith(OLE) ->
                if (ENCRYPTED.any { contains(file, it) }) throw ImportProblem(PROTECTED)
                else throw ImportProblem(OLD_XLS, OLD_XLS_TITLE)

            looksLikeText(head) -> FileKind.CSV
            else -> throw ImportProblem(NOT_A_SHEET)
        }
    }

    private val OLE = byteArrayOf(
        0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0xA1.toByte(),
        0xB1.toByte(), 0x1A, 0xE1.toByte()
    )

    /** Stream names in a password-protected Office file, UTF-16LE as the
     *  OLE directory stores them. */
    private val ENCRYPTED =
        listOf("EncryptionInfo", "EncryptedPackage").map { it.toByteArray(Charsets.UTF_16LE) }

    internal fun contains(file: File, pattern: ByteArray): Boolean {
        val input = FileInputStream(file)
        input.use {
            // Holds 256 KiB per read plus room for the carried tail, and every offset where the
            // whole pattern fits is checked.
            val buffer = ByteArray(pattern.size + 256 * 1024)
            // The last pattern.size - 1 bytes are carried over, so a match
            // split across two reads is still found.
            var n = it.read(buffer)
            var carry = 0
            while (n >= 0) {
                val filled = carry + n
                val last = filled - pattern.size
                if (last >= 0) {
                    var i = 0
                    while (i <= last) {
                        var j = 0
                        while (j < pattern.size && buffer[i + j] == pattern[j]) j++
                        if (j == pattern.size) return true
                        i++
                    }
                }
                // With the 28-byte UTF-16LE EncryptionInfo pattern, 27 bytes are kept and moved to
                // the front, and the next read lands after them; the minOf covers a first read
                // shorter than the pattern.
                carry = minOf(pattern.size - 1, filled)
                System.arraycopy(buffer, filled - carry, buffer, 0, carry)
                n = it.read(buffer, carry, buffer.size - carry)
            }
        }
        return false
    }

    /**
     * Returns false when the array is shorter than the signature.
     */
    private fun ByteArray.startsWith(magic: ByteArray): Boolean = size >= magic.size &&
        magic.indices.all { this[it] == magic[it] }

    /** 30 MB. */
    const val MAX_BYTES = 30L * 1024 * 1024

    const val NOT_A_SHEET = "This isn't a CSV or Excel (.xlsx) file."
    const val EMPTY = "This file is empty."

    /**
     * Save-as instructions in Malay and English for legacy .xls files, thrown together with
     * OLD_XLS_TITLE.
     */
    const val OLD_XLS =
        "Excel: Fail → Simpan Sebagai → pilih \"Excel Workbook (.xlsx)\" atau \"CSV UTF-8\". / File → Save As → choose \"Excel Workbook (.xlsx)\" or \"CSV UTF-8\".\n\n" +
            "Google Sheets: buka fail → Fail → Muat turun → Microsoft Excel (.xlsx) atau CSV. / open the file → File → Download → Microsoft Excel (.xlsx) or CSV."
    const val OLD_XLS_TITLE = "Sila simpan sebagai .xlsx atau CSV / Please save as .xlsx or CSV"
    const val PROTECTED =
        "This file is protected with a password. Remove the password in Excel, save, and try again."
    const val TOO_BIG = "This file is too big (over 30 MB). Split it into smaller files."

}

/** Closes this, returning any failure instead of throwing it. */
fun Closeable.closeQuietly(): Result<Unit> = runCatching { close() }
