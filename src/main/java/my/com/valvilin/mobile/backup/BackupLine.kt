package my.com.valvilin.mobile.backup

/** One line of text; [warn] marks it as a warning. */
data class BackupLine(val text: String, val warn: Boolean)
