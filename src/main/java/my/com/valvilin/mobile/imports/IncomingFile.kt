/*
 * Holds a dropped file, possibly null, with its name and any problem; delete ignores a null file.
 */
package my.com.valvilin.mobile.imports

import java.io.File

/** A file waiting in the drop area, however it reached it. */
data class IncomingFile(val file: File?, val name: String, val problem: ImportProblem? = null) {
    fun delete() { file?.delete() }
}
