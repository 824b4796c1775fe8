package my.com.valvilin.mobile.local

/** One completed import. */
data class ImportLine(
    val fileName: String,
    val finishedAt: Long,
    val added: Int,
    val rowsInFile: Int,
)
