/*
 * Immutable restore-screen state, held as a data class whose every field has a default, so an
 * empty RestoreView() is valid and updates go through copy().
 */
package my.com.valvilin.mobile

import my.com.valvilin.mobile.backup.BackupCounts
import my.com.valvilin.mobile.backup.BackupHeader

data class RestoreView(
    val header: BackupHeader? = null,
    val headerText: String = "",
    val byCode: Boolean = false,
    val opened: Boolean = false,
    val phone: BackupCounts? = null,
    val drive: List<DriveItem>? = null,
    /** Where [header] came from; "file" by default. */
    val where: String = "file",
)
