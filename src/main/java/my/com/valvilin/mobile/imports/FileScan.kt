/*
 * Holds a file's first rows and total row count, and gives the data row count once any heading row
 * is taken away.
 */
package my.com.valvilin.mobile.imports

/** A light scan of a file: its first rows and its total row count. */
data class FileScan(val first: List<List<String>>, val rows: Int) {
    /**
     * With a heading row and rows 0, coerceAtLeast keeps the result at 0 instead of -1.
     */
    fun dataRows(map: ColumnMap) = if (map.headings) (rows - 1).coerceAtLeast(0) else rows
}
