/*
 * Checks that SoloSetup validates and saves the calling rules, call results, WhatsApp templates
 * and the do-not-call list. It also checks that those settings reach the session and change
 * customer status. problem returns the message of any exception thrown, or null if there is none.
 */
package my.com.valvilin.mobile.local

import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoloSetupTest {
    private val t = TestSolo()
    private val setup = t.backend.setup
    private fun problem(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

    @Test fun callingRulesAreCheckedSavedAndUsed() = runBlocking {
        val nine = LocalTime.of(9, 0)
        // The allowed ranges are a retry gap of 5 to 10080 minutes, 1 to 20 attempts, and an end
        // time after the start time.
        assertEquals("The retry gap must be 5 to 10080 minutes.", problem { setup.saveCalling(4, 3, true, nine, nine.plusHours(1), false) })
        assertEquals("Maximum attempts must be 1 to 20.", problem { setup.saveCalling(30, 21, true, nine, nine.plusHours(1), false) })
        assertEquals("The end of the calling hours must be after the start.", problem { setup.saveCalling(30, 3, true, nine, nine, false) })
        setup.saveCalling(30, 1, true, LocalTime.of(11, 0), LocalTime.of(18, 30), true)
        assertEquals(SoloSettings(30, 1, my.com.valvilin.mobile.rules.CallingHours(true, LocalTime.of(11, 0), LocalTime.of(18, 30)), true), setup.settings())
        val s = t.backend.session()
        assertEquals(Triple("11:00", "18:30", true), Triple(s.settings.callStart, s.settings.callEnd, s.settings.removeCallLog))
        // Calling hours are on, so the session's clock reports a refusal that names the start
        // time.
        assertEquals("Calling hours start at 11:00", s.clock!!.refusal)

        // One attempt allowed: a "no answer" closes the customer.
        setup.saveCalling(30, 1, false, nine, nine, false)
        val ali = t.customer(t.list(), "Ali", "0123456789")
        t.backend.clockIn(); t.backend.setPaused(false)
        t.backend.startCall(ali, "c1", "dev", null)
        t.backend.saveResult("c1", "retry", null, null, 0, null)
        // With maximum attempts at 1, a single "retry" result closes the customer.
        assertEquals("Max tries reached", t.backend.customer(ali).statusLabel)
    }

    @Test fun callResults() {
        // Labels are compared trimmed, with spaces collapsed and without regard to case, against
        // the labels of the other results.
        assertEquals("Another result already has this label.", problem { setup.renameResult("sale", " wrong   NUMBER ") })
        setup.renameResult("sale", "  Bought  ")
        assertEquals("Bought", setup.results().first().label)
        setup.moveResult("appointment", up = true)
        // sale comes first until appointment is moved up past it.
        assertEquals(listOf("appointment", "sale", "whatsapp"), setup.results().take(3).map { it.code })
        setup.results().drop(1).forEach { setup.showResult(it.code, false) }
        // Every result but appointment is hidden, so hiding appointment as well is refused.
        assertEquals("Keep at least one result shown.", problem { setup.showResult("appointment", false) })
    }

    @Test fun templates() {
        val first = setup.templates().single()
        // Only the four placeholders named in the message are allowed.
        assertEquals("Use only {customer}, {agent}, {product} and {order_no} in the message.", problem { setup.saveTemplate(null, "Hi {name}") })
        setup.saveTemplate(null, " Hi {customer} ")
        val second = setup.templates().last()
        // A new template is saved trimmed and is not the default.
        assertEquals(WaTemplate(second.id, "Hi {customer}", false), second)
        setup.makeDefault(second.id)
        setup.deleteTemplate(second.id)
        // Deleting the default template makes the first one the default again.
        assertEquals(listOf(first.copy(isDefault = true)), setup.templates())
        assertEquals("Keep at least one message. Change it instead.", problem { setup.deleteTemplate(first.id) })
    }

    @Test fun doNotCallBlocksAndFrees() = runBlocking {
        val ali = t.customer(t.list(), "Ali", "0123456789")
        // The number is normalised to digits and the note is trimmed, as the listing below shows.
        setup.addDnc("012-345 6789", " asked ")
        assertEquals("This number is already on your Do not call list.", problem { setup.addDnc("0123456789") })
        assertEquals("Type a Malaysian mobile number, like 012-345 6789.", problem { setup.addDnc("12") })
        assertEquals(listOf("0123456789" to "asked"), setup.dnc("345").map { it.phone to it.note })
        assertEquals(0, setup.dnc("999").size)
        // A customer whose number goes on do-not-call shows that status. Removing the number
        // brings back New and adds a single history note.
        assertEquals("Do not call again", t.backend.customer(ali).statusLabel)
        setup.removeDnc("0123456789")
        val card = t.backend.customer(ali)
        assertEquals("New", card.statusLabel)
        assertEquals("Removed from Do not call", card.history.single().note)
        assertNull(setup.dnc().firstOrNull())
    }
}
