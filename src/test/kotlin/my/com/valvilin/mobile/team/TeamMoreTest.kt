package my.com.valvilin.mobile.team

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.MainActivity
import my.com.valvilin.mobile.calling.CallingService
import my.com.valvilin.mobile.rules.WhatsAppChoice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/** Team: search customer, phone setup, app update and a shared file, against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class TeamMoreTest : TeamHome() {
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("Menu").performClick()
        click(item)
    }

    private fun type(field: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(field, substring = true)).performTextReplacement(text)

    /** The menu's search finds by the server's rules, opens the card and saves a note; without signal it says so. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)  // text takes its real width, as on a phone
    @Test fun searchCustomer() {
        start()
        see("Not clocked in")
        menu("Search customer")
        type("last 4 digits", "12")
        click("Search")
        see("Type the whole number, or exactly the last 4 digits")
        type("last 4 digits", "6781")
        click("Search")
        click("Siti Aminah · ••• 6781")
        see("Now: New")
        // The card's rules: rows, boxes, campaign and the fields the agent sees (not the hidden Source).
        listOf("Product: Fibre 100 · F100", "Order status", "Net month", "Tries", "Campaign: March renewals", "Email: siti@example.com").forEach(::see)
        assertFalse(has("Source: web"))
        click("Note only (nothing changes)")
        type("Note", "Asked for the Family plan")
        // Back while the note saves does nothing: the page stays until the save ends.
        synchronized(server) {
            click("Save note")
            compose.waitForIdle()
            assertFalse(back())
            compose.waitForIdle()
            assertTrue(has("Now: New"))
        }
        see("Saved for Siti Aminah.")
        // A callback without a time: its buttons all show, and the error shows once.
        click("Siti Aminah · ••• 6781")
        click("Call back later")
        listOf("In 1 hour", "Tomorrow 10:00", "Pick…", "Clear").forEach { compose.onNode(hasText(it) and hasClickAction()).performScrollTo().assertIsDisplayed() }
        click("Save result")
        see("Pick the callback date and time.")
        assertEquals(1, nodes(hasText("Pick the callback date and time.")).size)
        click("Back")
        server.stop()
        type("last 4 digits", "0004")
        click("Search")
        see("No signal. Search customer needs the internet. Try again.")
        click("Close")
        see("Not clocked in")
    }

    /** Phone setup keeps the SIM (used by the next call) and the WhatsApp choice; "Ask which WhatsApp" clears it. */
    @Test fun phoneSetup() {
        start()
        val telecom = app.getSystemService(TelecomManager::class.java)!!
        val handles = listOf("Maxis", "Digi").map { name ->
            PhoneAccountHandle(ComponentName(app, CallingService::class.java), name).also {
                telecom.registerPhoneAccount(PhoneAccount.builder(it, name).setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build())
            }
        }
        listOf(WhatsAppChoice.CONSUMER, WhatsAppChoice.BUSINESS).forEach { shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it }) }
        menu("Phone setup")
        click("SIM 2 · Digi")
        click("WhatsApp Business")
        assertEquals(WhatsAppChoice.BUSINESS, Graph.store.whatsappApp())
        click("Ask which WhatsApp")
        assertNull(Graph.store.whatsappApp())
        click("Close")
        click("Clock in")
        click("Start calling")
        click("Call now")
        see("On the phone")
        assertEquals(handles[1], shadowOf(telecom).lastOutgoingCall.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle::class.java))
    }

    /** An optional update's card and Later; a required one blocks calling until the check again finds it passed. */
    @Test fun appUpdate() {
        start()
        val installed = Graph.versionCode
        server.publishVersion(installed + 1, "1.1.0", apkUrl = "https://example.com/app.apk")
        launch()
        see("Version 1.1.0 is ready")
        click("Later (ask again tomorrow)")
        gone("Version 1.1.0 is ready")
        assertEquals(LocalDate.now().toString(), Graph.store.updateLaterOn())

        server.publishVersion(installed + 2, "1.2.0", minVersionCode = installed + 2, apkUrl = "https://example.com/app.apk")
        launch()
        see("Update needed")
        assertFalse(has("Clock in"))
        click("Download update")
        assertEquals(Uri.parse("https://example.com/app.apk"), shadowOf(app).nextStartedActivity.data)
        server.publishVersion(installed, "1.0.0")
        click("I've updated – check again")
        gone("Update needed")
        see("Not clocked in")
    }

    /** A file shared to the app in Team mode: only Solo imports lists; OK drops it. */
    @Test fun sharedFileInTeamMode() {
        start(open = false)
        val shared = Intent(Intent.ACTION_SEND).setType("text/csv").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://files/leads.csv"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, shared).setup()
        see("Importing lists is only for Solo accounts")
        click("OK")
        gone("Importing lists is only for Solo accounts")
        assertNull(Graph.incoming)
        activity.pause().stop().destroy()
    }
}
