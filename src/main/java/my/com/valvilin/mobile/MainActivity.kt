/*
 * Takes a file handed to the app, from the launch intent or a later one, and records it in
 * Graph.incoming before or while the Compose UI runs.
 */
package my.com.valvilin.mobile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import my.com.valvilin.mobile.data.AccountMode
import my.com.valvilin.mobile.imports.ImportProblem
import my.com.valvilin.mobile.imports.IncomingFile
import my.com.valvilin.mobile.imports.IncomingFiles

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
        setIntent(Intent(this as Context, MainActivity::class.java))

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
