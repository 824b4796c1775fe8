/*
 * Reads one result row's columns as nullable text or numbers; int narrows long.
 */
package my.com.valvilin.mobile.local

/** One row from a query: read a column by index. Indices follow the query's column order. */
interface Row {
    fun string(i: Int): String?
    fun long(i: Int): Long?
    fun double(i: Int): Double?
    fun int(i: Int): Int? = long(i)?.toInt()
}
