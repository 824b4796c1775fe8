package my.com.valvilin.mobile

import my.com.valvilin.mobile.backup.BackupLine

/** State of the backup page. */
data class BackupState(
    val screen: BackupScreen = BackupScreen.MAIN,
    val setUp: Boolean = false,
    val lastText: String = "",
    val line: BackupLine? = null,
    val code: String? = null,
    val codeTitle: String = "",
    val restore: RestoreView = RestoreView(),
    val drive: DriveView = DriveView(),
    val busy: String? = null,
    val error: String? = null,
    val done: String? = null,
    val afterRestore: Boolean = false,
)
