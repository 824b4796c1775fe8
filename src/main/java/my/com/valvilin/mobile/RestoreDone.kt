package my.com.valvilin.mobile

// Outcome of a restore.
data class RestoreDone(
    val text: String,
    val ok: Boolean,
    val newPassphrase: Boolean = false,
)
