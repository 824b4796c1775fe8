/*
 * Buffers plaintext until size bytes are held, then seals them as one piece. Each piece is written
 * as its 4-byte big-endian length followed by the sealed bytes. close seals whatever remains as
 * the last piece.
 */
package my.com.valvilin.mobile.backup

import java.io.OutputStream
import java.nio.ByteBuffer

/**
 * Writes the payload out as sealed pieces of [size] plaintext bytes, each framed with
 * its length. Not thread-safe.
 */
internal class PieceWriter(
    private val out: OutputStream,
    private val dataKey: ByteArray,
    headerBytes: ByteArray,
    private val size: Int,
) : OutputStream() {

    private val hash = BackupCrypto.sha256(headerBytes)
    private val buf = ByteArray(size)
    private var filled = 0
    private var index = 0L
    private var closed = false

    override fun write(b: Int) {
        // A full buffer is flushed only when another byte arrives, so data ending on a piece
        // boundary still closes with a last piece. With size 4 and 8 bytes written, piece 0 holds
        // bytes 1–4 and close seals bytes 5–8 as last.
        if (filled == size) flushPiece(last = false)
        buf[filled++] = b.toByte()
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        var o = off
        var left = len
        while (left > 0) {
            if (filled == size) flushPiece(last = false)
            val n = minOf(left, size - filled)
            System.arraycopy(b, o, buf, filled, n)
            filled += n
            o += n
            left -= n
        }
    }

    private fun flushPiece(last: Boolean) {
        val sealed = BackupCrypto.seal(
            dataKey, buf.copyOf(filled),
            BackupFile.aad(hash, index++, last),
        )
        out.write(ByteBuffer.allocate(4).putInt(sealed.size).array())
        out.write(sealed)
        filled = 0
    }

    /**
     * Always writes a final piece marked as last, even an empty one, so a reader can
     * tell a complete file from one that was cut short.
     */
    override fun close() {
        // The flag stops a second close from writing another last piece. The underlying stream is
        // flushed but not closed.
        if (closed) return
        closed = true
        flushPiece(last = true)
        out.flush()
    }
}
