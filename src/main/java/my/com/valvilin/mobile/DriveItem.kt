package my.com.valvilin.mobile

/** A backup in Google Drive as the restore list shows it: its Drive file id and its line of text. */
data class DriveItem(val id: String, val text: String)
