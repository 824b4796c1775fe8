/*
 * Frames a backup stream and ties its pieces to the header. writeHeader and readHeader mirror each
 * other, and both return the raw JSON bytes, so writer and reader hash the same bytes for aad. The
 * data key is carried inside the header, sealed by sealDataKey and recovered by openDataKey.
 */
package my.com.valvilin.mobile.backup

import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import kotlinx.serialization.json.Json

// The backup file format: the "AZMDBAK1" magic, a uint32 big-endian header length and the header JSON, followed
// by the sealed pieces. A piece's authenticated associated data is the header hash ∥ uint64 big-endian piece
// index ∥ last-flag byte, so reordering and truncation fail in the crypto. The per-backup data key is sealed
// under the backup key with a fixed AAD.
object BackupFile {

    val MAGIC = "AZMDBAK1".toByteArray(Charsets.UTF_8)
    /**
     * 1 shl 20 is 1,048,576 bytes, which lies inside the 1024 to 8,388,608 range that readHeader
     * accepts.
     */
    const val PIECE = 1 shl 20
    private const val DATA_KEY_AAD = "AZMD data key"
    /**
     * A 64 KiB cap, so a corrupt length cannot cause a huge allocation before parsing.
     */
    private const val HEADER_MAX = 64 * 1024
    /**
     * encodeDefaults writes every field even when it holds its default value, and
     * ignoreUnknownKeys lets a header that has extra fields still parse.
     */
    val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    // Seal and open the per-backup data key under the backup key. A failed open is reported as a damaged backup.
    fun sealDataKey(backupKey: ByteArray, dataKey: ByteArray): Sealed = Sealed.of(BackupCrypto.seal(backupKey, dataKey, DATA_KEY_AAD.toByteArray(Charsets.UTF_8)))
    @Throws(BackupProblem::class)
    fun openDataKey(backupKey: ByteArray, header: BackupHeader): ByteArray =
        BackupCrypto.open(backupKey, header.dataKey.bytes(), DATA_KEY_AAD.toByteArray(Charsets.UTF_8)) ?: throw BackupProblem("This backup is damaged.")

    // Serialize a header and write it to the output: magic, length, JSON. Returns the JSON bytes, the same bytes
    // readHeader returns, so writer and reader hash the same header.
    @Throws(IOException::class)
    fun writeHeader(out: OutputStream, header: BackupHeader): ByteArray {
        val bytes = json.encodeToString(BackupHeader.serializer(), header).toByteArray(Charsets.UTF_8)
        out.write(MAGIC)
        // Four bytes big-endian, matching DataInputStream.readInt on the reading side.
        out.write(ByteBuffer.allocate(4).putInt(bytes.size).array())
        out.write(bytes)
        return bytes
    }

    // Read and validate the header from the input: the magic, a sane length, parseable JSON, a known format and a
    // sane piece size. Returns the parsed header and the exact bytes. A wrong magic is "not a backup", an unknown
    // format asks for an update, and every other framing problem is the one "damaged" refusal.
    @Throws(IOException::class, BackupProblem::class)
    fun readHeader(input: InputStream): Pair<BackupHeader, ByteArray> {
        val din = DataInputStream(input)
        val magic = ByteArray(MAGIC.size)
        // A file shorter than the 8-byte magic, including an empty file, counts as not a backup
        // rather than as damaged.
        try { din.readFully(magic) } catch (_: EOFException) { throw BackupProblem("This isn't a Cepat Call backup.") }
        if (!magic.contentEquals(MAGIC)) throw BackupProblem("This isn't a Cepat Call backup.")
        val n = try { din.readInt() } catch (_: EOFException) { throw BackupProblem("This backup is damaged.") }
        // A length with the high bit set reads as negative and is refused here, along with zero
        // and anything above 65,536.
        if (n <= 0 || n > HEADER_MAX) throw BackupProblem("This backup is damaged.")
        val bytes = ByteArray(n)
        try { din.readFully(bytes) } catch (_: EOFException) { throw BackupProblem("This backup is damaged.") }
        val header = runCatching { json.decodeFromString(BackupHeader.serializer(), String(bytes, Charsets.UTF_8)) }
            .getOrElse { throw BackupProblem("This backup is damaged.") }
        // This check runs after parsing, so a newer header whose JSON fails to parse is reported
        // as damaged.
        if (header.format != BackupHeader.FORMAT) throw BackupProblem("Update the app first, then restore.")
        if (header.piece !in 1024..8 * 1024 * 1024) throw BackupProblem("This backup is damaged.")
        return header to bytes
    }

    // The AAD of one piece: the header hash, the piece index as a 64-bit big-endian number, and a byte saying
    // whether it's the last piece, so nothing can be reordered or cut.
    internal fun aad(headerHash: ByteArray, index: Long, last: Boolean): ByteArray =
        ByteBuffer.allocate(headerHash.size + 9).put(headerHash).putLong(index).put(if (last) 1.toByte() else 0.toByte()).array()

}
