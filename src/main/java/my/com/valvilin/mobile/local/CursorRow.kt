/*
 * Reads cursor columns by index as nullable String, Long or Double, checking isNull first so SQL NULL
 * yields null.
 */
package my.com.valvilin.mobile.local

import android.database.Cursor

/** [Row] over a Cursor — type-safe reads that map SQL NULL to null. */
internal class CursorRow(private val c: Cursor) : Row {
    override fun string(i: Int): String? = if (c.isNull(i)) null else c.getString(i)
    override fun long(i: Int): Long? = if (c.isNull(i)) null else c.getLong(i)
    override fun double(i: Int): Double? = if (c.isNull(i)) null else c.getDouble(i)
    // int comes straight from the base Row default.
}
