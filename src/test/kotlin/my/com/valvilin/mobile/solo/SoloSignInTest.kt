/*
 * Signs in to a Solo account through MainActivity against a TeamServer started for each test, then
 * walks the screens around the licence check. Graph.setAddresses must run before the first tap so
 * that the app's requests reach that server. The test reads and sets state through the activity's
 * SoloViewModel, which lets it open the set-password and other-account screens directly. The file
 * picker is answered with Robolectric shadows, and the saved copy is read back from memory.
 */
package my.com.valvilin.mobile.solo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.MainActivity
import my.com.valvilin.mobile.SoloState
import my.com.valvilin.mobile.SoloViewModel
import my.com.valvilin.mobile.local.LocalBackend
import my.com.valvilin.mobile.local.NewCustomer
import my.com.valvilin.mobile.local.SoloDb
import my.com.valvilin.mobile.local.SoloMe
import my.com.valvilin.mobile.solo.SoloSeed.tap
import my.com.valvilin.mobile.solo.SoloSeed.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.TeamServer

/** Solo sign-in meets the licence check, which the stand-in refuses; the account screens around it. */
@RunWith(RobolectricTestRunner::class)
class SoloSignInTest {
    /**
     * Launches MainActivity before the test body runs. It is the activity whose ViewModelProvider
     * backs vm.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Started while JUnit builds the test instance, so the server is up before the test points
     * Graph at its url.
     */
    private val server = TeamServer().start()

    /**
     * Runs after each test, whether the test passed or not, so each run's server is shut down.
     */
    @After fun stop() = server.stop()

    /**
     * Matches the editable node that carries this label text. Clearing it first makes a second
     * call on the same field replace the text rather than append to it, as the retype after the
     * mismatched confirmation needs.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).run { performTextClearance(); performTextInput(text) }
    /**
     * A getter, so each read asks the provider again. For the same activity it returns the same
     * SoloViewModel the screens observe.
     */
    private val vm get() = ViewModelProvider(compose.activity)[SoloViewModel::class.java]

    @Test fun signInMeetsTheLicenceCheck() {
        Graph.setAddresses(server.url)
        compose.tap("Solo account")
        type("Account ID", "nora@example.com")
        type("Password", "nora-solo-2024")
        compose.tap("Sign in")
        compose.waitFor("Solo account turned off")
        compose.tap("Check again")
        // The TurnedOff screen stays up while the check runs, so the test waits on its checking
        // flag instead of on text. Any other state casts to null, and null == false keeps it
        // waiting.
        compose.waitUntil(10_000) { (vm.state.value as? SoloState.TurnedOff)?.checking == false }
        // The refused check leaves no licence id in the store.
        assertNull(Graph.store.soloLicenceId())

        // A temporary password: the stand-in never names one, so the state is set as the check would set it.
        vm._state.value = SoloState.SetPassword("nora@example.com")
        type("Current (temporary) password", "nora-solo-2024")
        type("New password", "my-own-pass-77")
        type("New password again", "my-own-pass-78")
        compose.tap("Save password")
        compose.waitFor("The two new passwords are not the same.")
        type("New password again", "my-own-pass-77")
        compose.tap("Save password")
        compose.waitFor("Solo account turned off")

        compose.tap("Sign out")
        compose.waitFor("Choose your account")
        // Signing out leaves Graph.mode null.
        assertNull(Graph.mode.value)
        compose.tap("Solo account")
        compose.tap("Not Solo? Change")
        compose.waitFor("Choose your account")

        // Another account's data on the phone: its counts, a copy saved to the place picked, back to sign in.
        LocalBackend(SoloDb.open(compose.activity, "b0b0-0002", Graph.store.dbKey()), { SoloMe("b0b0-0002", "", "") }).run {
            // Opens that account's database with the app's own key, adds one list holding one
            // customer, and closes it before the app reads its counts.
            lists.addCustomer(NewCustomer(lists.createList("Old"), "Ali", "0123456789"))
            close()
        }
        compose.tap("Solo account")
        // The counts come from Graph.soloCounts, so the text awaited next reflects the list and
        // customer added above.
        vm._state.value = SoloState.OtherAccount("b0b0-0002", "nora@example.com", Graph.soloCounts("b0b0-0002"))
        compose.waitFor("1 lists, 1 customers, 0 calls.")
        compose.tap("Save a copy…")
        // The place picked: a document the test holds.
        val picked = Uri.parse("content://docs/copy.zip")
        // Writes to the picked Uri land in this buffer, which the test reads afterwards.
        val out = ByteArrayOutputStream().also { shadowOf(compose.activity.contentResolver).registerOutputStream(picked, it) }
        val shadow = shadowOf(compose.activity)
        // Takes the picker request started by the Save tap and answers it with RESULT_OK and the
        // picked Uri.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        compose.waitFor("Saved: 1 customers")
        // Only the zip's first entry is checked.
        assertEquals("customers.csv", ZipInputStream(out.toByteArray().inputStream()).nextEntry?.name)
        compose.tap("Back to sign in")
        compose.waitFor("Not Solo? Change")
        // Going back keeps the account id in the SignIn state.
        assertEquals(SoloState.SignIn("nora@example.com"), vm.state.value)
    }
}
