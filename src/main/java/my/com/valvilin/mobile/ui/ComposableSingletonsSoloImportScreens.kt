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
    val `lambda-neg1735732449`: @Composable () -> Unit = {
        Text("Import")
    }

    /**
     * Passes an empty second argument and a trailing lambda that does nothing. The later headers
     * follow the same pattern.
     */
    val `lambda-1703143052`: @Composable () -> Unit = {
        SearchHeader("Importing", "") {}
    }

    /**
     * Tinted with Brand.error, unlike the neighbouring labels.
     */
    val `lambda-neg888745387`: @Composable RowScope.() -> Unit = {
        Text("Stop import", color = Brand.error)
    }

    val `lambda-neg950732346`: @Composable RowScope.() -> Unit = {
        Text("Keep importing")
    }

    val `lambda-25336282`: @Composable () -> Unit = {
        Text("Stop the import?")
    }

    val `lambda-490461054`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val `lambda-60160219`: @Composable () -> Unit = {
        Text("Nothing will be added.")
    }

    val `lambda-neg342112779`: @Composable RowScope.() -> Unit = {
        Text("Share")
    }

    val `lambda-1120219026`: @Composable () -> Unit = {
        SearchHeader("Import done", "") {}
    }

    /**
     * Capped at one line, so a long label cannot wrap.
     */
    val `lambda-378098675`: @Composable RowScope.() -> Unit = {
        Text("Save skipped rows", maxLines = 1)
    }

    val `lambda-1042505995`: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    val `lambda-436964706`: @Composable () -> Unit = {
        SearchHeader("Import file", "") {}
    }

    val `lambda-neg1044109686`: @Composable () -> Unit = {
        Text("List name")
    }

    val `lambda-1768351741`: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    val `lambda-1568206473`: @Composable () -> Unit = {
        Text("Not in the file", color = Brand.muted2)
    }
}
