package my.com.valvilin.mobile.solosettings

import android.Manifest
import android.app.Application
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.time.LocalTime
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.MainActivity
import my.com.valvilin.mobile.local.NewCustomer
import my.com.valvilin.mobile.solo.SoloSeed
import my.com.valvilin.mobile.solo.SoloSeed.waitFor
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Solo calling from the phone's lists on Solo Home, behind a seeded licence check. */
@RunWith(RobolectricTestRunner::class)
class SoloCallingTest {
    @get:Rule val ui = createAndroidComposeRule<MainActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun see(text: String) = ui.waitFor(text)
    private fun tap(text: String) {
        see(text)
        ui.onAllNodes(hasText(text) and hasClickAction())[0].apply { runCatching { performScrollTo() } }.performClick()
    }
    private fun callState(state: Int) {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(state)
        ui.waitForIdle()
    }

    @Test fun callTheListsNextCustomerThenOneByHand() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE)
        val solo = SoloSeed.seed()
        solo.setup.saveCalling(120, 3, false, LocalTime.of(9, 0), LocalTime.of(21, 0), false)
        val leads = solo.lists.createList("Leads")
        solo.lists.addCustomer(NewCustomer(leads, "Ali", "0123456789"))
        solo.lists.addCustomer(NewCustomer(solo.lists.createList("Other"), "Siti", "0198765432"))

        // "Call this list" on a list, then the calling list line, clock in, Start calling: the list's
        // customer is offered and called.
        tap("Lists")
        tap("Leads")
        tap("Call this list")
        see("Pick another list")
        tap("Clock in")
        tap("Start calling")
        see("Ali")
        tap("Call now")
        see("On the phone")
        callState(TelephonyManager.CALL_STATE_OFFHOOK)
        callState(TelephonyManager.CALL_STATE_IDLE)
        // The call's end (the call log is read a few times first) opens the result form.
        ui.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            ui.onAllNodes(hasText("Save result")).fetchSemanticsNodes().isNotEmpty()
        }
        // Saving it moves on, and nobody is left in the list.
        tap("Sale (customer bought)")
        tap("Save result")
        see("Nobody left to call in this list.")
        // "Call all lists" while waiting asks for the next customer at once.
        tap("Call all lists")
        see("Siti")

        // "Call now" on a customer of another list calls that one.
        tap("Lists")
        tap("Back")
        tap("Other")
        tap("Siti · 0198765432")
        tap("Call now")
        see("NEXT CUSTOMER")
        see("Siti")
        // Calling is refused while the licence needs a check.
        Graph.store.setSoloLastOk(0)
        tap("Call now")
        see("Your Solo account needs a check first.")
    }
}
