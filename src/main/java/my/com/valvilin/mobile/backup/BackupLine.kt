package my.com.valvilin.mobile.backup

/** One line of text; [loud] marks it as a warning. */
data class BackupLine(val text: String, val loud: Boolean)
