/*
 * Stand-in for SQLCipher for Android (net.zetetic:sqlcipher-android), whose native library can't
 * load on the JVM. It has only the members PhoneDb and CipherSql call and hands each one on to
 * Android's own SQLite (Robolectric runs it). The file is plain SQLite: the key is taken, not used.
 * Query arguments are bound as typed values (Long, Double, String, null, blob), as SQLCipher does.
 */
package net.zetetic.database.sqlcipher

import android.database.Cursor
import android.database.DatabaseErrorHandler
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteCursor
import java.io.File

class SQLiteDatabase private constructor(private val db: android.database.sqlite.SQLiteDatabase) {

    fun rawQuery(sql: String, args: Array<String>?): Cursor = db.rawQuery(sql, args)

    fun rawQuery(sql: String, vararg args: Any?): Cursor =
        db.rawQueryWithFactory({ _, driver, table, query ->
            args.forEachIndexed { i, a -> DatabaseUtils.bindObjectToProgram(query, i + 1, a) }
            SQLiteCursor(driver, table, query)
        }, sql, null, "")

    fun execSQL(sql: String) = db.execSQL(sql)

    fun execSQL(sql: String, args: Array<Any?>) = db.execSQL(sql, args)

    fun inTransaction(): Boolean = db.inTransaction()

    fun beginTransaction() = db.beginTransaction()

    fun setTransactionSuccessful() = db.setTransactionSuccessful()

    fun endTransaction() = db.endTransaction()

    fun close() = db.close()

    companion object {
        @JvmStatic
        fun openOrCreateDatabase(
            file: File,
            password: ByteArray,
            factory: android.database.sqlite.SQLiteDatabase.CursorFactory?,
            errorHandler: DatabaseErrorHandler?,
        ) = SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file.path, factory, errorHandler))
    }
}
