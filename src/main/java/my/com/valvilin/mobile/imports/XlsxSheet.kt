/*
 * Holds a worksheet's name, a module-internal path and an optional row-count hint.
 */
package my.com.valvilin.mobile.imports

/**
 * rowsHint is nullable, so callers must handle an absent count.
 */
data class XlsxSheet(val name: String, internal val path: String, val rowsHint: Int?)
