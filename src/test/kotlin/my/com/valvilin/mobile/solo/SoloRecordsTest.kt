/*
 * Robolectric UI tests of the Solo Follow-ups, My calls and My report screens. seedCalls seeds the
 * licence and writes calls straight into the backend after the activity started; the tests then
 * drive the screens by label and, for the report, read the records view model and capture the CSV
 * written to a picked document.
 */
package my.com.valvilin.mobile.solo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.MainActivity
import my.com.valvilin.mobile.SoloRecordsViewModel
import my.com.valvilin.mobile.local.LocalBackend
import my.com.valvilin.mobile.local.NewCustomer
import my.com.valvilin.mobile.solo.SoloSeed.tap
import my.com.valvilin.mobile.solo.SoloSeed.waitFor
import my.com.valvilin.mobile.solo.SoloSeed.waitState
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Follow-ups, My calls and My report, behind a seeded licence. */
@RunWith(RobolectricTestRunner::class)
class SoloRecordsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Set by seedCalls; customer must not run before it.
     */
    private lateinit var b: LocalBackend
    private var list = 0L

    /**
     * The index is padded to five digits after a fixed prefix, so each customer differs; index 1
     * gives 0123400001.
     */
    private fun customer(i: Int) = b.lists.addCustomer(NewCustomer(list, "C$i", "01234%05d".format(i)))

    /** [n] calls of 30 s today, the first an appointment, the others no answer. */
    private fun seedCalls(n: Int) = runBlocking {
        b = SoloSeed.seed()
        list = b.lists.createList("Leads")
        b.setup.saveCalling(60, 3, false, LocalTime.of(9, 0), LocalTime.of(18, 0), false)
        b.clockIn(); b.setPaused(false)
        repeat(n) { i ->
            b.startCall(customer(i), "c$i", "dev", null); b.callEnded("c$i", 30, null)
            b.saveResult("c$i", if (i == 0) "appointment" else "retry", null, null, 30, null)
        }
    }

    @Test fun followUpsMarkedAndOpen() = runBlocking {
        seedCalls(1)
        b.saveCustomerCall("r1", customer(1), "whatsapp", null, null, null)
        // The callback is due 1.5 seconds from now; sleeping 1.6 seconds makes it overdue when the
        // screen loads.
        b.saveCustomerCall("r2", customer(2), "callback", "Ring at noon", Instant.now().plusMillis(1500).toString(), null)
        Thread.sleep(1600)
        compose.tap("Follow-ups")
        compose.waitFor("Callbacks (1)")
        compose.waitFor("1 overdue")
        compose.waitFor("Overdue · was due")
        compose.waitFor("Appointments (1)")
        compose.waitFor("WhatsApp (1)")
        compose.tap("C2 · 0123400002", substring = true)
        compose.waitFor("NOW: CALL BACK LATER")
    }

    @Test fun myCallsFilterMoreAndOpen() {
        // 51 calls make the list need Show more; once all have loaded, the button disappears.
        seedCalls(51)
        compose.tap("My calls")
        compose.waitFor("51 calls")
        compose.tap("Show more")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Show more").fetchSemanticsNodes().isEmpty() }
        compose.tap("All results")
        // The result filter opens a popup; only the entry inside it is clicked, not a same-named
        // label elsewhere.
        compose.onNode(hasText("Appointment set") and hasAnyAncestor(isPopup())).performClick()
        compose.tap("Apply")
        compose.waitFor("1 call")
        compose.tap("C0", substring = true)
        compose.waitFor("NOW: APPOINTMENT SET")
    }

    @Test fun reportRangesAndCsvToThePlacePicked() {
        seedCalls(2)
        compose.tap("My report")
        val records = ViewModelProvider(compose.activity)["records-${Graph.soloRun}", SoloRecordsViewModel::class.java]
        // Reads the figures from the same view model the screen uses, keyed by the Solo run.
        fun dials(n: Int) = compose.waitState { records.report.value.figures?.dials == n }
        dials(2)
        compose.tap("Yesterday")
        dials(0)
        compose.tap("Today")
        dials(2)
        val picked = Uri.parse("content://docs/report.csv")
        val out = ByteArrayOutputStream().also { shadowOf(compose.activity.contentResolver).registerOutputStream(picked, it) }
        compose.tap("Save")
        val shadow = shadowOf(compose.activity)
        // The document picker is answered by hand with the registered Uri, so the app writes into
        // the captured stream.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        compose.waitFor("Saved: my-report_")
        val csv = out.toString(Charsets.UTF_8)
        // The CSV starts with a byte order mark and uses CRLF line ends; the total row shows 2
        // dials.
        assertTrue(csv, csv.startsWith("\ufeffDate,Dials,") && "\r\nTotal,2,2," in csv)
    }
}
