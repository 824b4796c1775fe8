/*
 * Models the stages of importing a file as a sealed interface. Each state is an immutable data
 * class, and every state except Done carries the file name. A `when` over FileImport must cover
 * Reading, Sheets, Confirm, Running, Done and Problem.
 */
package my.com.valvilin.mobile

import my.com.valvilin.mobile.imports.ColumnMap
import my.com.valvilin.mobile.imports.Field
import my.com.valvilin.mobile.imports.FileScan
import my.com.valvilin.mobile.imports.ImportLimits
import my.com.valvilin.mobile.imports.PreviewRow
import my.com.valvilin.mobile.imports.XlsxSheet
import my.com.valvilin.mobile.local.ImportResult

/**
 * Where a file import is up to.
 */
sealed interface FileImport {
    /** The file is being read; [rows] counts what has been read so far. */
    data class Reading(val fileName: String, val rows: Int = 0) : FileImport

    /** The workbook has several sheets to choose from. */
    data class Sheets(
        val fileName: String,
        val sheets: List<XlsxSheet>,
    ) : FileImport

    /** The file is read and mapped, waiting for the user to confirm. */
    data class Confirm(
        val fileName: String,
        val sheet: String?,
        val scan: FileScan,
        val map: ColumnMap,
        val check: ImportLimits.Check,
        val preview: List<PreviewRow>,

        // Target list: a new one named listName, or the existing one with listId.
        val newList: Boolean,
        val listName: String,
        val listId: Long?,
        val error: String? = null,
    ) : FileImport {
        /**
         * Recomputed from scan and map on every read, so a copy with a different map yields a new
         * count without any stored value to update.
         */
        val dataRows get() = scan.dataRows(map)

        // Whether some column is mapped to the phone field.
        val phonePicked get() = map.fields[Field.PHONE] != null
        /**
         * Overrides the generated toString to print only the scan's row count, so logs omit the
         * preview, mapping and list fields.
         */
        override fun toString() = "Confirm(rows=${scan.rows})"
    }

    /** The import is in progress. */
    data class Running(
        val fileName: String,
        val done: Int,
        val total: Int,
        val asking: Boolean = false,
        val stopping: Boolean = false,
    ) : FileImport

    /**
     * Unlike the other states it keeps no file name; saved and tookMs stay null unless given.
     */
    data class Done(
        val result: ImportResult,
        val saved: String? = null,
        val tookMs: Long? = null,
    ) : FileImport

    /**
     * Ends an import with a title and message to show instead of a result.
     */
    data class Problem(val fileName: String, val title: String, val message: String) : FileImport
}
