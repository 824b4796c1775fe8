package my.com.valvilin.mobile.solo

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import java.net.ServerSocket
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.data.AccountMode
import my.com.valvilin.mobile.local.LocalBackend

/**
 * Test code alone seeds what a passed licence check leaves on the phone: the stored sign-in, name,
 * licence id, last check time and login. The team server's address points at a closed port, so the
 * app's own check at start finds no connection and keeps the stored licence (as on a phone
 * offline). Call it after the app started (Graph.init ran) and before the Solo view models are made:
 * it chooses Solo last, so Root then makes SoloViewModel, which opens the Solo file through Graph.
 */
object SoloSeed {
    const val LICENCE = "5e1f0a00-0000-4000-8000-00000000a001"

    /**
     * AndroidViewModelFactory keeps the first Application it saw in a static, and FileProvider its
     * roots, and Robolectric makes a new app per test: without this reset a view model would use an
     * earlier test's settings, and a shared file an earlier test's folders.
     */
    fun freshViewModels() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Seeds and chooses Solo; returns the Solo file, opened through Graph, for seeding data. */
    fun seed(name: String = "Nora", signIn: String = "nora@example.com", lastOkMs: Long = System.currentTimeMillis()): LocalBackend {
        freshViewModels()
        Graph.setAddresses("http://localhost:" + ServerSocket(0).use { it.localPort })
        Graph.store.saveSolo(signIn, name, LICENCE)
        Graph.store.setSoloLastOk(lastOkMs)
        Graph.store.saveRefreshToken("seeded")
        val backend = Graph.openSolo()!!
        Graph.setMode(AccountMode.SOLO)
        return backend
    }

    /** Waits until a node with [text] shows (substring match). */
    fun ComposeTestRule.waitFor(text: String, ms: Long = 10_000) =
        waitUntil(ms) { onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /** Taps the clickable node with [text]. */
    fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
        waitFor(text)
        onNode(hasText(text, substring) and hasClickAction()).apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Waits, letting the app's work run, until [done] (a condition on other than the screen). */
    fun ComposeTestRule.waitState(ms: Long = 5_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            waitForIdle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "Condition not met in $ms ms" }
            Thread.sleep(20)
        }
    }
}
