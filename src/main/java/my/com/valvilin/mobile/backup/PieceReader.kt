/*
 * Turns a stream of length-framed sealed pieces back into plaintext. next reads and opens one
 * piece into a buffer, and both read methods serve bytes from that buffer, calling next whenever
 * it runs out.
 */
package my.com.valvilin.mobile.backup

import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream

/**
 * Reads a piece file back as one plain stream, verifying each piece before handing
 * out any of its bytes.
 *
 * The last piece is sealed with different associated data (see BackupFile), so it is
 * told apart from the others, and nothing may follow it.
 */
internal class PieceReader(
    input: InputStream,
    private val dataKey: ByteArray,
    headerBytes: ByteArray,
    private val size: Int,
) : InputStream() {

    private val dataIn = DataInputStream(input)
    private val hash = BackupCrypto.sha256(headerBytes)

    private var index = 0L

    private var piece = ByteArray(0)
    private var pos = 0
    private var done = false

    /** The next piece into [piece]; false once the stream is spent. */
    private fun next(): Boolean {
        if (done) return false
        val n = try {
            dataIn.readInt()
        } catch (_: EOFException) {
            // The stream ended before its last piece: the backup was cut short.
            throw BackupProblem("This backup is damaged.")
        }
        // A length outside 28 to size + 28 bytes is rejected before the array is allocated, so a
        // damaged length field cannot demand a huge buffer.
        if (n !in 28..size + 28)
            throw BackupProblem("This backup is damaged.")
        val chunk = ByteArray(n)
        try {
            dataIn.readFully(chunk)
        } catch (_: EOFException) {
            throw BackupProblem("This backup is damaged.")
        }
        // Try it as a middle piece first, then as the last one.
        var plain = BackupCrypto.open(dataKey, chunk, BackupFile.aad(hash, index, last = false))
        // A piece is treated as last only when it fails the middle-piece associated data. A piece
        // that fails both attempts is damaged.
        val last = plain == null
        if (plain == null) plain = BackupCrypto.open(dataKey, chunk, BackupFile.aad(hash, index, last = true))
        if (plain == null) throw BackupProblem("This backup is damaged.")
        if (last) {
            // Once done is set, next returns false and both read methods return -1.
            done = true
            // The last piece is the end: nothing may follow it.
            if (dataIn.read() != -1) throw BackupProblem("This backup is damaged.")
        }
        // The index must advance exactly once per piece, in step with the index PieceWriter passed
        // to BackupFile.aad when sealing.
        index++
        piece = plain
        pos = 0
        return true
    }

    override fun read(): Int {
        while (pos >= piece.size) if (!next()) return -1
        return piece[pos++].toInt() and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        // The loop skips empty pieces, such as an empty last one. A call returns at most the rest
        // of the current piece, so it may give fewer than len bytes.
        while (pos >= piece.size) if (!next()) return -1
        val n = minOf(len, piece.size - pos)
        System.arraycopy(piece, pos, b, off, n)
        pos += n
        return n
    }
}
