package my.com.valvilin.mobile.imports

import java.io.Closeable

/** A file's rows, one list of cell texts per call, in file order; null once the rows run out. */
interface RowReader : Closeable {
    fun next(): List<String>?
}
