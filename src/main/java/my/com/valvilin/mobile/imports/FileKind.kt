/*
 * Names the two file formats, CSV and XLSX, that imports can read.
 */
package my.com.valvilin.mobile.imports

/** The kinds of files we can read. */
enum class FileKind {
    CSV, XLSX
}
