package my.com.valvilin.mobile.local

import java.io.File

import my.com.valvilin.mobile.imports.ColumnMap

/**
 * Everything one import needs: the chosen sheet and column assignments, the
 * rows-in-file and rows-to-read counts, and either a destination list id or a
 * name for a new one.
 */
data class ImportRequest(
    val fileName: String,
    val sheet: String?,
    val map: ColumnMap,
    val rowsInFile: Int,
    val rowsToRead: Int,
    val listId: Long? = null,
    val newListName: String? = null,
    /** Where to write the skipped rows, or null to leave no file. */
    val skippedOut: File? = null,
)
