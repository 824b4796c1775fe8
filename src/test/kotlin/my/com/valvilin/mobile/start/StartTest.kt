/*
 * Runs MainActivity's account chooser under Robolectric against a TeamServer stub. The test picks
 * the team account, then restarts the app by closing the activity and initialising Graph again,
 * and checks that the team screen comes back. It then switches to solo and returns to the chooser
 * through the Change links.
 */
package my.com.valvilin.mobile.start

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.MainActivity
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.TeamServer

/** The account chooser, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = TeamServer().start()

    @After fun stop() = server.stop()

    private fun shows(text: String) = compose.onNodeWithText(text, substring = true).assertExists()
    private fun click(text: String) = compose.onNodeWithText(text, substring = true).performScrollTo().performClick()

    @Test fun chooseTeamOrSoloAndChangeBack() {
        // This is set before the first launch so that the activity reaches the stub.
        Graph.setAddresses(server.url)
        var app = ActivityScenario.launch(MainActivity::class.java)
        shows("Choose your account")
        click("Acme Team account")
        shows("Company code")
        // A new start of the app: Graph reads the mode from the store again.
        app.close()
        Graph.init(ApplicationProvider.getApplicationContext())
        app = ActivityScenario.launch(MainActivity::class.java)
        shows("Company code")
        click("Not with a team? Change")
        shows("Choose your account")
        click("Solo account")
        shows("Account ID")
        click("Not Solo? Change")
        shows("Choose your account")
        app.close()
    }
}
