/*
 * Keeps an immutable mapping from import fields to 0-based sheet columns, alongside the sheet's
 * width and first-row texts. Display names fall back to a column letter when headings are off or
 * blank. extras lists unmapped, non-ignored columns up to 20, and extrasLeftOut counts the rest.
 * Edits go through with, which returns a new map where each column belongs to at most one field.
 */
package my.com.valvilin.mobile.imports

/**
 * A column mapping: which sheet column each imported field reads from, by 0-based
 * index.
 */
data class ColumnMap(
    val headings: Boolean,
    val width: Int,
    val top: List<String>,
    val fields: Map<Field, Int>,
) {
    /** The column's heading for display — its first-row text, else a letter. */
    fun columnName(i: Int): String =
        top.getOrNull(i)?.trim()?.takeIf { headings && it.isNotEmpty() }
            ?: "Column ${ImportColumnsText.letter(i)}"

    /**
     * The columns no field is mapped to, skipping those whose heading is in
     * [ImportColumns.IGNORE]. At most 20 are listed.
     */
    val extras: List<Int>
        get() = (0 until width)
            .filter { it !in fields.values && !(headings && ImportColumns.key(top.getOrElse(it) { "" }) in ImportColumns.IGNORE) }
            .take(ImportColumns.EXTRA_MAX)

    /** How many unmapped columns [extras] did not list. */
    val extrasLeftOut: Int
        get() = (0 until width).count { it !in fields.values && !(headings && ImportColumns.key(top.getOrElse(it) { "" }) in ImportColumns.IGNORE) } - extras.size

    /** Return a copy with [field] mapped to [column] (or cleared if null), moving
     *  the column here if another field held it. */
    fun with(field: Field, column: Int?): ColumnMap {
        val m = LinkedHashMap(fields)
        // Drops the field's old entry and any other field on the target column, so moving field A
        // to column 5 while field B holds 5 leaves B unmapped.
        m.entries.removeAll { it.key == field || (column != null && it.value == column) }
        if (column != null) m[field] = column
        // Only fields changes; headings, width and top carry over unchanged.
        return copy(fields = m)
    }
}
