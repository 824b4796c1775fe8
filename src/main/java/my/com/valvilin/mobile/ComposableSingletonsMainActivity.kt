/*
 * Holds fixed composable lambdas that MainActivity's screens reuse: an OK button, text labels, the
 * root content and an account chooser tied to account modes. Each is created once and passed
 * around as composable content.
 */
package my.com.valvilin.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import my.com.valvilin.mobile.data.AccountMode
import my.com.valvilin.mobile.ui.ChooseAccountScreen

/**
 * Composable lambdas shared by MainActivity's screens.
 */
internal object ComposableSingletonsMainActivity {
    /**
     * Clicking OK takes the pending incoming item from Graph and deletes it; when takeIncoming
     * returns null the ?. call skips the delete.
     */
    internal val okButton: @Composable () -> Unit = {
        Button(
            onClick = {
                Graph.takeIncoming()?.delete()
            },
            content = okLabel,
        )
    }

    /**
     * Button content runs in RowScope, so this label is typed as a RowScope extension.
     */
    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    internal val soloOnlyImportText: @Composable () -> Unit = {
        Text(
            text = "Importing lists is only for Solo accounts. Your " +
                "team leader uploads lists on the website.",
        )
    }

    internal val rootContent: @Composable () -> Unit = {
        Root()
    }

    /**
     * Team and Solo choices pass their matching AccountMode to Graph.setMode.
     */
    internal val chooseAccount: @Composable () -> Unit = {
        ChooseAccountScreen(
            onTeam = { Graph.setMode(AccountMode.TEAM) },
            onSolo = { Graph.setMode(AccountMode.SOLO) },
        )
    }

    internal val importFileTitle: @Composable () -> Unit = {
        Text("Import file")
    }
}
