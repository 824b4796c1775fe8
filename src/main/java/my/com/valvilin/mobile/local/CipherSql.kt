/*
 * Adapts a SQLCipher database to the Sql interface. Arguments are bound after Booleans become 1L
 * or 0L and Ints become Long. Queries pass each cursor row through one shared CursorRow. tx joins
 * any transaction that is already open.
 */
package my.com.valvilin.mobile.local

import net.zetetic.database.sqlcipher.SQLiteDatabase

/** [Sql] over a SQLCipher-encrypted database. */
internal class CipherSql(private val db: SQLiteDatabase) : Sql {
    override fun close() = db.close()

    override fun exec(sql: String, vararg args: Any?) {
        if (args.isEmpty()) db.execSQL(sql) else db.execSQL(sql, args.map { it.bindable() }.toTypedArray())
    }

    override fun <T> query(sql: String, vararg args: Any?, map: (Row) -> T): List<T> {
        db.rawQuery(sql, *args.map { it.bindable() }.toTypedArray()).use { c ->
            val row = CursorRow(c)
            val out = mutableListOf<T>()
            // The same CursorRow is reused for every row, so map must read its values now and not
            // keep the row.
            while (c.moveToNext()) out.add(map(row))
            return out
        }
    }

    override fun <T> tx(block: () -> T): T {
        // Nested tx calls run inside the outer transaction, so only the outermost one commits or
        // rolls back.
        if (db.inTransaction()) return block()
        db.beginTransaction()
        try {
            val result = block()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    private fun Any?.bindable(): Any? = when (this) {
        is Boolean -> if (this) 1L else 0L  // SQL has no bool; stored as 1/0
        is Int -> this.toLong()
        else -> this
    }
}
