/*
 * Opens the app's SQLCipher-encrypted database with a caller-supplied key and runs a migration on
 * it before returning it as Sql. The short overload uses a fixed file name and
 * PhoneDbSchema.migrate, and it wipes an unreadable database. The long overload lets callers
 * choose the file, the migration and whether to wipe.
 */
package my.com.valvilin.mobile.local

import android.content.Context
import net.zetetic.database.sqlcipher.SQLiteDatabase

/** Opens the SQLCipher-encrypted local database. */
object PhoneDb {
    private const val FILE = "phone.db"

    /**
     * Because reset is on, a wrong key or a corrupt file deletes all local data instead of
     * failing.
     */
    fun open(ctx: Context, randomKey: ByteArray): Sql =
        open(ctx, randomKey, FILE, PhoneDbSchema::migrate, resetIfUnreadable = true)

    /** Open the local database with the given file name and key. */
    fun open(
        ctx: Context,
        randomKey: ByteArray,
        fileName: String,
        migrate: (Sql) -> Unit,
        resetIfUnreadable: Boolean,
    ): Sql {
        // The native library has to be loaded before any SQLiteDatabase call.
        System.loadLibrary("sqlcipher")

        // Raw-key form: SQLCipher uses the bytes directly as the cipher key,
        // no PBKDF2 stretching.
        val keyBytes = ("x'" + randomKey.joinToString("") { "%02x".format(it) } + "'")
            .toByteArray(Charsets.US_ASCII)

        // The parent directory is created so the database file can be created on first open.
        val file = ctx.getDatabasePath(fileName).also { it.parentFile?.mkdirs() }

        val raw = try {
            // keyBytes is ASCII x'…' with two lowercase hex digits per key byte. For example,
            // bytes 0x0A and 0xFF give x'0aff', because negative bytes still format as 00 to ff.
            val handle = SQLiteDatabase.openOrCreateDatabase(file, keyBytes, null, null)
            // Touch the file so a wrong key fails here rather than later.
            try {
                handle.rawQuery("select count(*) from sqlite_master", emptyArray()).close()
            } catch (e: Exception) {
                // The handle is closed before the file is deleted under it.
                handle.close()
                throw e
            }
            handle
        } catch (e: Exception) {
            // With reset off, the open or key error reaches the caller unchanged.
            if (!resetIfUnreadable) throw e
            // Start over with an empty database.
            ctx.deleteDatabase(fileName)
            // If this second open fails, the exception propagates.
            SQLiteDatabase.openOrCreateDatabase(file, keyBytes, null, null)
        }

        val db = CipherSql(raw)
        // The migration runs on every open, including right after a reset, so it has to handle
        // both an empty file and an existing schema.
        migrate(db)
        return db
    }
}
