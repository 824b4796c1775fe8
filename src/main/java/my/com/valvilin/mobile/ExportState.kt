package my.com.valvilin.mobile

/** Where the current (or last) export is: busy while it runs, then done or
 *  error once it has finished. */
data class ExportState(
    val busy: Boolean = false,
    val done: String? = null,
    val error: String? = null,
)
