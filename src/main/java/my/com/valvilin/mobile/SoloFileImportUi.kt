/*
 * Shows the import frame when an import is pending and no call is active, and tells the caller
 * whether this screen was drawn.
 */
package my.com.valvilin.mobile

import androidx.compose.runtime.Composable

import my.com.valvilin.mobile.local.SoloList
import my.com.valvilin.mobile.ui.FileImportActions
import my.com.valvilin.mobile.ui.FileImportFrame
import my.com.valvilin.mobile.ui.FileImportScreen

/**
 * The list-file import screens: the "Open file" entry and the import frame.
 * In a call the import screen is not shown.
 */
class SoloFileImportUi(
    val openFile: () -> Unit,
    private val state: FileImport?,
    private val actions: FileImportActions,
    private val inCall: Boolean,
) {
    @Composable
    fun show(lists: List<SoloList>): Boolean {
        // During a call, a pending import counts as absent, so the frame stays hidden.
        val fi = if (inCall) null else state
        if (fi != null) {
            FileImportFrame { FileImportScreen(fi, lists, actions) }
            return true
        }
        return false
    }
}
