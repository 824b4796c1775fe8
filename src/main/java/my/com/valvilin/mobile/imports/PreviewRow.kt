package my.com.valvilin.mobile.imports

/** One row of an import preview. */
data class PreviewRow(
    val name: String?,
    val phone: String?,
    val product: String?,
    /** The problem found in this row, or null. */
    val problem: String?,
)
