/*
 * Drives Solo Settings from Home. open seeds a LocalBackend holding one list with one customer,
 * then opens Settings before each test. Each test changes settings through the screens and then
 * checks the outcome in solo directly: calling rules, call result labels and order, WhatsApp
 * messages, Do not call, export, and removing data. The helpers find nodes by text, scroll to them
 * when they can, and use inDialog where a button's text also appears behind the dialog.
 */
package my.com.valvilin.mobile.solosettings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.MainActivity
import my.com.valvilin.mobile.local.LocalBackend
import my.com.valvilin.mobile.local.NewCustomer
import my.com.valvilin.mobile.rules.CallingHours
import my.com.valvilin.mobile.solo.SoloSeed
import my.com.valvilin.mobile.solo.SoloSeed.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Solo Settings, through the app from Home, behind a seeded licence check. */
@RunWith(RobolectricTestRunner::class)
class SoloSettingsTest {
    /**
     * The rule launches MainActivity before open runs, so open waits for "Settings" to appear
     * instead of tapping it at once.
     */
    @get:Rule val ui = createAndroidComposeRule<MainActivity>()
    private lateinit var solo: LocalBackend
    /**
     * The seeded customer's id, used to read its Do not call flag and its WhatsApp text.
     */
    private var ali = 0L

    @Before fun open() {
        solo = SoloSeed.seed()
        ali = solo.lists.addCustomer(NewCustomer(solo.lists.createList("Leads"), "Ali", "0123456789"))
        ui.waitFor("Settings")
        tap("Settings")
        ui.waitFor("Save calling rules")
    }

    /**
     * Scrolling fails for nodes outside a scrollable container. The failure is ignored, and the
     * node is returned either way.
     */
    private fun SemanticsNodeInteraction.shown() = apply { runCatching { performScrollTo() } }
    /**
     * i picks among nodes sharing a text; 1 takes the second "Delete".
     */
    private fun tap(text: String, i: Int = 0) { ui.onAllNodesWithText(text)[i].shown().performClick() }
    /**
     * Replaces the whole field, so old contents never mix with new.
     */
    private fun type(field: String, text: String) = ui.onNodeWithText(field).shown().performTextReplacement(text)
    /**
     * Clicks only a node inside a dialog.
     */
    private fun inDialog(text: String) = ui.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    private fun see(text: String) = ui.waitFor(text)

    @Test fun callingRulesAreCheckedSavedAndUsedByTheNextLead() = runBlocking {
        type("Try again after (minutes)", "4")
        tap("Save calling rules")
        // 4 is below the accepted range of 5 to 10080 minutes.
        see("The retry gap must be 5 to 10080 minutes.")
        type("Try again after (minutes)", "30")
        type("Most tries per customer", "2")
        type("To", "08:00")
        tap("Save calling rules")
        // The end, 08:00, is not after the start already shown, so the save is refused.
        see("The end of the calling hours must be after the start.")
        type("From", "00:00")
        type("To", "00:01")
        tap("Remove calls from the phone's call log")
        tap("Save calling rules")
        see("Calling settings saved.")
        val s = solo.setup.settings()
        // The hours are stored as CallingHours(true, 00:00, 00:01), and the call-log switch is
        // saved as true.
        assertEquals(listOf(30, 2, CallingHours(true, LocalTime.MIDNIGHT, LocalTime.of(0, 1)), true),
            listOf(s.retryMinutes, s.maxAttempts, s.hours, s.removeCallLog))
        solo.clockIn(); solo.setPaused(false)
        // With calling clocked in and unpaused, the refusal quotes the saved window.
        assertEquals("Calling hours are over for today (00:00–00:01)", solo.nextLead().refused)
    }

    @Test fun callResultsRenameShowAndMove() {
        // Hides every result from the third on, leaving two shown.
        solo.setup.results().drop(2).forEach { solo.setup.showResult(it.code, false) }
        tap("Call results")
        tap("Appointment set")
        type("Label", "wrong NUMBER")
        inDialog("Save")
        // A label already used by another result is refused.
        see("Another result already has this label.")
        type("Label", "Meeting booked")
        inDialog("Save")
        see("Saved.")
        ui.onNodeWithContentDescription("Move Meeting booked up").performClick()
        // A single move up makes it first: up is disabled and down is enabled. The backend check
        // below confirms it is at index 0.
        ui.waitUntil(5000) {
            runCatching {
                ui.onNodeWithContentDescription("Move Meeting booked up").assertIsNotEnabled()
                ui.onNodeWithContentDescription("Move Meeting booked down").assertIsEnabled()
            }.isSuccess
        }
        ui.onNodeWithContentDescription("Show Meeting booked").performClick()
        ui.waitUntil(5000) { solo.setup.results()[0].let { it.label == "Meeting booked" && !it.shown } }
        // The switches are off while the hide is saved: wait for the page to show it first.
        ui.waitUntil(5000) {
            runCatching {
                ui.onNodeWithContentDescription("Show Meeting booked").assertIsOff()
                ui.onNodeWithContentDescription("Show Sale (customer bought)").assertIsEnabled()
            }.isSuccess
        }
        // With the other result hidden, this switch guards the last one shown, so the hide is
        // refused.
        ui.onNodeWithContentDescription("Show Sale (customer bought)").performClick()
        see("Keep at least one result shown.")
        // The move is kept: appointment, then sale.
        assertEquals(listOf("appointment", "sale"), solo.setup.results().take(2).map { it.code })
    }

    @Test fun whatsAppTemplatesAndTheDefault() {
        tap("WhatsApp messages")
        tap("Add a message")
        type("Message", "Hi {name}")
        inDialog("Save")
        // {name} is refused; only the {customer} placeholder is accepted.
        see("Use only {customer}")
        type("Message", "Hello {customer}")
        inDialog("Save")
        see("Message saved.")
        tap("Make default")
        see("Default message changed.")
        // Once the message is the default, whatsappFor fills {customer} with the customer's name.
        assertEquals("Hello Ali", solo.whatsappFor(ali).text)
        tap("Delete", 1)
        inDialog("Delete")
        see("Message deleted.")
        tap("Delete")
        inDialog("Delete")
        // Deleting the only message left is refused.
        see("Keep at least one message. Change it instead.")
        assertTrue(solo.whatsappFor(ali).text!!.startsWith("Hai Ali"))
    }

    @Test fun doNotCallAddSearchUnblock() = runBlocking {
        tap("Do not call (0)")
        // Formatted as 012-345 6789, it still matches the customer's 0123456789, so the customer
        // is flagged.
        type("Mobile number", "012-345 6789")
        type("Note (optional)", "Asked not to")
        tap("Add to Do not call")
        see("Added to Do not call.")
        assertTrue(solo.customer(ali).dnc)
        type("Search numbers", "999")
        // No number contains 999, so the list empties. 345 then brings back the added entry with
        // its note.
        ui.waitUntil(5000) { ui.onAllNodes(hasText("Unblock")).fetchSemanticsNodes().isEmpty() }
        type("Search numbers", "345")
        see("Asked not to")
        tap("Unblock")
        inDialog("Unblock")
        see("Removed from Do not call.")
        assertFalse(solo.customer(ali).dnc)
    }

    @Test fun exportToAPickedFileAndBySharing() {
        tap("Export data")
        tap("Share…")
        see("Ready to share: 1 customers, 0 calls.")
        val chooser = shadowOf(ui.activity).nextStartedActivity
        // The chooser wraps the share intent in EXTRA_INTENT. Its stream Uri carries the app's
        // exports authority.
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("my.com.valvilin.mobile.exports", uri.authority)
        // The shared zip is written under cacheDir/exports with today's date in its name, and
        // holds the four entries in this order.
        assertEquals(entries, entriesOf(File(ui.activity.cacheDir, "exports/cepat-call-solo-${LocalDate.now()}.zip").inputStream()))

        tap("Save to a file…")
        val picked = Uri.parse("content://documents/picked.zip")
        val out = java.io.ByteArrayOutputStream()
        shadowOf(ui.activity.contentResolver).registerOutputStream(picked, out)
        val ask = shadowOf(ui.activity).nextStartedActivityForResult
        // Answers the save picker with the Uri whose writes land in out.
        shadowOf(ui.activity).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(picked))
        see("Saved: 1 customers, 0 calls.")
        assertEquals(entries, entriesOf(out.toByteArray().inputStream()))
    }

    @Test fun removeDataLeavesAnEmptySoloFile() {
        tap("Remove data from this phone")
        see("This removes 1 lists, 1 customers and 0 calls from this phone.")
        tap("Continue")
        see("Save a copy of your data first?")
        tap("Continue")
        type("Type REMOVE", "remov")
        tap("Remove data")
        see("Type REMOVE to remove the data.")
        // Surrounding spaces and lower case are accepted, while "remov" was refused.
        type("Type REMOVE", " remove ")
        tap("Remove data")
        see("Your Solo data was removed from this phone.")
        // After removal Graph holds a new backend, not the seeded one.
        ui.waitUntil(5000) { Graph.soloBackend.let { it != null && it !== solo } }
        assertEquals(0, Graph.soloBackend!!.setup.removeCounts().customers)
    }

    /**
     * The exported zip's entry names, in the order expected.
     */
    private val entries = listOf("customers.csv", "calls.csv", "do-not-call.csv", "whatsapp-templates.csv")

    /**
     * Reads entry names until nextEntry returns null.
     */
    private fun entriesOf(f: java.io.InputStream) = ZipInputStream(f).use { z ->
        generateSequence { z.nextEntry?.name }.toList()
    }
}
