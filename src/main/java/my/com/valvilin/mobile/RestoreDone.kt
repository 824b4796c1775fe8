package my.com.valvilin.mobile

// Outcome of a restore.
internal data class RestoreDone(
    val text: String,
    val ok: Boolean,
    val newPassphrase: Boolean = false,
)
