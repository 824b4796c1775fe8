/*
 * Robolectric UI tests that launch MainActivity in Team mode against a local team server and drive
 * the sign-in, temporary-password and session screens through Compose semantics. Each test calls
 * open to reset Graph and relaunch, then finds fields and buttons by their label text and waits
 * for messages. The server starts with the class instance and is stopped, along with any launched
 * activity, after each test.
 */
package my.com.valvilin.mobile.signin

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.MainActivity
import my.com.valvilin.mobile.data.AccountMode
import my.com.valvilin.mobile.data.ApiException
import org.junit.After
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.TeamServer

/** The Team app's first screens through MainActivity, against the team server stand-in. */
@RunWith(RobolectricTestRunner::class)
class TeamSignInTest {
    /**
     * Empty rule: open launches the activity, not the rule, so a test can relaunch it with new
     * settings.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val server = TeamServer().start()
    private var app: ActivityScenario<MainActivity>? = null

    @After fun stop() {
        app?.close()
        server.stop()
    }

    /** Starts the app afresh in Team mode, with [address] as the build's server address. */
    private fun open(address: String = server.url) {
        app?.close()
        // Graph is set before launch so MainActivity reads this address and mode when it starts.
        Graph.init(ApplicationProvider.getApplicationContext())
        Graph.setAddresses(address)
        Graph.setMode(AccountMode.TEAM)
        app = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Substring match for up to 10 seconds, so a message can be found inside a longer text.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * Scrolls the button into view first so the click reaches it on a long form.
     */
    private fun button(label: String) = compose.onNode(hasClickAction() and hasText(label)).performScrollTo()

    private fun signIn(user: String, password: String, company: String = "example") {
        field("Company code").performTextReplacement(company)
        field("Login ID").performTextReplacement(user)
        field("Password").performTextReplacement(password)
        button("Sign in").performClick()
    }

    private fun setPassword(current: String, next: String, again: String = next) {
        field("Current (temporary) password").performTextReplacement(current)
        field("New password").performTextReplacement(next)
        field("New password again").performTextReplacement(again)
        button("Save password").performClick()
    }

    @Test fun noServerAddress() {
        open("")
        // An empty address makes the app show this message instead of the sign-in form.
        waitFor("This build has no server address. Ask Example Co for the right app version.")
    }

    @Test fun signInRefusesWrongDetailsThenSignsIn() {
        open()
        waitFor("Company code")
        // With empty fields the button is disabled.
        button("Sign in").assertIsNotEnabled()
        // A malformed company code gets its own message, different from a wrong password.
        signIn("aina", "aina-calls-2024", company = "1x")
        waitFor("Check the company code and the user name.")
        signIn("aina", "wrong-password")
        waitFor("Invalid login credentials")
        // The phone still holds the device id of an earlier login; this login registers the phone again.
        Graph.store.saveDeviceId("device-9")
        signIn("aina", "aina-calls-2024")
        waitFor("Aina Rahman")
        waitFor("Example Co")
        // The heartbeat with the re-saved device id must not throw after this sign-in.
        runBlocking { Graph.repo.heartbeat(Graph.store.deviceId()!!, Graph.versionCode) }
    }

    @Test fun temporaryPassword() {
        open()
        signIn("ben", "welcome-ben1")
        waitFor("Choose your password")
        button("Log out").performClick()
        waitFor("Company code")
        // Logging out keeps the company code filled in.
        field("Company code").assert(hasText("example"))
        signIn("ben", "welcome-ben1")
        waitFor("Choose your password")
        setPassword("welcome-ben1", "ben-own-pass-1", "ben-own-pass-2")
        waitFor("The two new passwords are not the same.")
        setPassword("not-the-current", "ben-own-pass-1")
        waitFor("The current password is wrong.")
        setPassword("welcome-ben1", "ben-own-pass-1")
        waitFor("Ben Lim")
        // Once the new password is saved, the temporary one no longer signs in with the full
        // company-dot-user login ID.
        assertThrows(ApiException::class.java) { runBlocking { Graph.repo.signIn("example.ben", "welcome-ben1") } }
    }

    @Test fun loadRetryLogOut() {
        open()
        signIn("aina", "aina-calls-2024")
        waitFor("Aina Rahman")
        // A new start with the login stored: the session loads through the stored refresh token.
        open()
        waitFor("Aina Rahman")
        // With the server stopped, a fresh start shows no signal; Retry loads once the server is
        // back, and Log out still works offline.
        server.stop()
        open()
        waitFor("No signal. Check the internet and try again.")
        server.start()
        button("Retry").performClick()
        waitFor("Aina Rahman")
        server.stop()
        open()
        waitFor("No signal.")
        button("Log out").performClick()
        waitFor("Company code")
        field("Company code").assert(hasText("example"))
    }
}
