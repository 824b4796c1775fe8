/*
 * Robolectric UI test of a seeded Solo customer page: it saves a callback result with a note and a
 * note-only entry, checks that both show in the history, then registers com.whatsapp and captures
 * the chat intent.
 */
package my.com.valvilin.mobile.solo

import android.content.Intent
import android.content.pm.PackageInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import my.com.valvilin.mobile.MainActivity
import my.com.valvilin.mobile.local.NewCustomer
import my.com.valvilin.mobile.solo.SoloSeed.tap
import my.com.valvilin.mobile.solo.SoloSeed.waitFor
import my.com.valvilin.mobile.solo.SoloSeed.waitState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The customer page keeps a result with a callback and a note in its history, and opens WhatsApp. */
@RunWith(RobolectricTestRunner::class)
class SoloCustomerTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Opens the customer from its list row; the WhatsApp button showing marks the page as loaded.
     */
    private fun openAli() {
        compose.tap("Ali · 0123456789")
        compose.waitFor("WhatsApp")
    }

    @Test fun saveResultCallbackNoteAndWhatsApp() {
        // Seeding runs after the rule launched the activity, as SoloSeed requires, and before the
        // Lists tab opens.
        val lists = SoloSeed.seed().lists
        lists.addCustomer(NewCustomer(lists.createList("Leads"), "Ali", "0123456789", "Fibre 100"))
        compose.tap("Lists")
        compose.tap("Leads")
        openAli()
        compose.tap("Call back later")
        compose.tap("In 1 hour")
        compose.onNode(hasSetTextAction() and hasText("Notes (optional)")).performTextInput("Ring after lunch")
        compose.tap("Save result")
        compose.waitFor("Saved for Ali.")
        // Opened again to add the note-only entry.
        openAli()
        compose.tap("Note only (nothing changes)")
        compose.onNode(hasSetTextAction() and hasText("Note")).performTextInput("Sent the brochure")
        compose.tap("Save note")
        compose.waitFor("Saved for Ali.")
        openAli()
        compose.waitFor("Ring after lunch")
        compose.waitFor("Sent the brochure")

        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Registers com.whatsapp with the shadow package manager so the app sees it as installed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        compose.tap("WhatsApp")
        // Waits for the start, which may come after the app's background work.
        compose.waitState { shadowOf(app).peekNextStartedActivity() != null }
        val chat = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "com.whatsapp", chat.action to chat.`package`)
        // The phone goes out in international form; the text begins with the customer, the seeded
        // agent name and the product.
        assertEquals("60123456789", chat.data!!.getQueryParameter("phone"))
        assertTrue(chat.data!!.getQueryParameter("text")!!.startsWith("Hai Ali, saya Nora yang call tadi. Ni saya share info dan promo terkini Fibre 100"))
    }
}
