/*
 * Holds fixed import UI pieces: button labels, dialog titles and bodies, and headers, each built
 * once as a lambda and kept in a property so every caller reuses the same instance. Properties
 * with a RowScope receiver can only be invoked inside a row scope, such as a button content slot.
 * The others take no receiver. None reads state, so each one always shows the same thing.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable lambdas used by the solo import screens. */
internal object ComposableSingletonsSoloImportScreens {
    val importLabel: @Composable () -> Unit = {
        Text("Import")
    }

    /**
     * Passes an empty second argument and a trailing lambda that does nothing. The later headers
     * follow the same pattern.
     */
    val importingHeader: @Composable () -> Unit = {
        SearchHeader("Importing", "") {}
    }

    /**
     * Tinted with Brand.error, unlike the neighbouring labels.
     */
    val stopImport: @Composable RowScope.() -> Unit = {
        Text("Stop import", color = Brand.error)
    }

    val keepImporting: @Composable RowScope.() -> Unit = {
        Text("Keep importing")
    }

    val stopImportTitle: @Composable () -> Unit = {
        Text("Stop the import?")
    }

    val cancel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val stopImportText: @Composable () -> Unit = {
        Text("Nothing will be added.")
    }

    val share: @Composable RowScope.() -> Unit = {
        Text("Share")
    }

    val importDoneHeader: @Composable () -> Unit = {
        SearchHeader("Import done", "") {}
    }

    /**
     * Capped at one line, so a long label cannot wrap.
     */
    val saveSkippedRows: @Composable RowScope.() -> Unit = {
        Text("Save skipped rows", maxLines = 1)
    }

    val doneOk: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    val importFileHeader: @Composable () -> Unit = {
        SearchHeader("Import file", "") {}
    }

    val listNameLabel: @Composable () -> Unit = {
        Text("List name")
    }

    val problemOk: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    val notInFile: @Composable () -> Unit = {
        Text("Not in the file", color = Brand.muted2)
    }
}
