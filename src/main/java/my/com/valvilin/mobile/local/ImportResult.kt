package my.com.valvilin.mobile.local

import java.io.File

import my.com.valvilin.mobile.imports.ImportLimits
import my.com.valvilin.mobile.imports.Skip
import my.com.valvilin.mobile.imports.thousands

/** What a completed import did. */
data class ImportResult(
    val importId: Long,
    val listId: Long,
    val listName: String,
    val rowsInFile: Int,
    val rowsRead: Int,
    val added: Int,
    val merged: Int,
    val skipped: Map<Skip, Int>,
    val skippedFile: File?,
    private val mergedLine: String?,
    private val skippedLine: String?,
    /** False when nothing was added: the list was not made. */
    val listKept: Boolean = true,
) {
    /** Lines that sum up the import for the user. */
    fun lines(): List<String> = listOfNotNull(
        if (listKept) "Added ${thousands(added)} customer${if (added == 1) "" else "s"} to '$listName'."
        else "Nothing was added, so the list '$listName' was not made.",
        mergedLine,
        skippedLine,
        if (rowsRead < rowsInFile) "Rows after ${thousands(rowsRead)} were not read: one import takes up to " +
            "${thousands(ImportLimits.ROWS_MAX)}. Split the file for the rest."
        else null,
    )
}
