/*
 * Takes a file handed to the app, from the launch intent or a later one, and records it in
 * Graph.incoming before or while the Compose UI runs. IchiriinApp puts the theme around Root,
 * which shows the account chooser, the Team app or the Solo app by Graph.mode.
 */
package my.com.valvilin.mobile

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import my.com.valvilin.mobile.data.AccountMode
import my.com.valvilin.mobile.imports.ImportProblem
import my.com.valvilin.mobile.imports.IncomingFile
import my.com.valvilin.mobile.imports.IncomingFiles
import my.com.valvilin.mobile.ui.AppTheme
import my.com.valvilin.mobile.ui.Brand
import my.com.valvilin.mobile.ui.SoloApp
import my.com.valvilin.mobile.ui.TeamApp

/** The app's theme around [Root]. */
@Composable
fun IchiriinApp() = AppTheme(ComposableSingletonsMainActivity.rootContent)

/**
 * The account chooser while no mode is chosen, else the Team or the Solo app. The view models live
 * as long as the activity, so they outlast a change of mode. The page is padded for the system
 * bars, which the activity draws under.
 */
@Composable
fun Root() {
    val mode by Graph.mode.collectAsState()
    val incoming by Graph.incomingFile.collectAsState()
    Box(Modifier.fillMaxSize().background(Brand.page).safeDrawingPadding()) {
        when (mode) {
            null -> ComposableSingletonsMainActivity.chooseAccount()
            AccountMode.TEAM -> {
                TeamApp(viewModel())
                // A file shared to the app in Team mode: importing lists is for Solo accounts only.
                if (incoming != null) AlertDialog(
                    onDismissRequest = { Graph.takeIncoming()?.delete() },
                    confirmButton = ComposableSingletonsMainActivity.okButton,
                    title = ComposableSingletonsMainActivity.importFileTitle,
                    text = ComposableSingletonsMainActivity.soloOnlyImportText,
                )
            }
            AccountMode.SOLO -> SoloApp(viewModel())
        }
    }
}

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Pick up a file that launched the app, only on a fresh start.
        if (savedInstanceState == null) receiveFile(intent)

        // On a fresh start receiveFile has already run, so Graph.incoming is set before the first
        // composition unless the copy is still running.
        setContent { IchiriinApp() }
    }

    // A file sent to the app while it is already running arrives here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receiveFile(intent)
    }

    private fun receiveFile(intent: Intent) {
        if (!IncomingFiles.isFileIntent(intent)) return
        val uri = IncomingFiles.uriOf(intent)
        // Replace the stored intent so this file isn't handled again.
        setIntent(Intent(this, MainActivity::class.java))

        if (uri == null) {
            // A file intent with no URI is recorded as an ImportProblem under the name "file", and
            // nothing is copied.
            Graph.incoming = IncomingFile(null, "file", ImportProblem("This isn't a CSV or Excel (.xlsx) file."))
            return
        }
        if (Graph.mode.value == AccountMode.TEAM) {
            // Team mode: only the file name is passed on, no local copy is made.
            Graph.incoming = IncomingFile(null, IncomingFiles.nameOf(this, uri))
        } else {
            val app = applicationContext
            // The copy runs on the IO dispatcher, and Graph.incoming is assigned only once it
            // returns, so the UI may already be showing by then.
            lifecycleScope.launch(Dispatchers.IO) { Graph.incoming = IncomingFiles.copy(app!!, uri) }
        }
    }
}
