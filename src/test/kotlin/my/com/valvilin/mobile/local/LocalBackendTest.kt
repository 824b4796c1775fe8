/*
 * Drives the solo backend supplied by TestSolo through a full call, the do-not-call and WhatsApp
 * results, and customer search and notes from the customer card. TestSolo provides the backend, a
 * clock the test can move, and helpers that make a list and add customers to it. The backend needs
 * calls in this order: clockIn, setPaused(false), nextLead or startCall, callEnded, then
 * saveResult. Results are keyed by the client call id given to startCall.
 */
package my.com.valvilin.mobile.local

import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalBackendTest {
    private val t = TestSolo()
    private val b = t.backend
    /**
     * Turns a clock value into ISO-8601 instant text, the form saveResult takes for a callback
     * time.
     */
    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
    /**
     * Returns true only if the block throws a SoloProblem; success and any other exception both
     * give false.
     */
    private fun fails(block: suspend () -> Unit) = runBlocking { runCatching { block() }.exceptionOrNull() is SoloProblem }

    @Test fun callingFlowFromClockInToSavedCallback() = runBlocking {
        val list = t.list()
        val ali = t.customer(list, "Ali", "012-345 6789")
        val siti = t.customer(list, "Siti", "0198765432")
        // Before clockIn, nextLead refuses and gives this message instead of a lead.
        assertEquals("Press Start calling", b.nextLead().refused)
        b.clockIn(); b.setPaused(false)
        assertFalse(b.session().status.paused)

        val lead = b.nextLead().lead!!
        assertEquals(ali, lead.id)
        assertTrue("the call screen offers results", lead.results.any { it.code == "callback" })
        val start = b.startCall(ali, "c1", "dev", null)
        // "012-345 6789" is stored as digits only, so the call dials 0123456789.
        assertEquals("0123456789", start.phone)
        // A second startCall with the same client call id returns the same callId rather than
        // opening another call.
        assertEquals(start.callId, b.startCall(ali, "c1", "dev", null).callId)
        // Until a result is saved, nextLead hands back the open call instead of a new lead.
        assertEquals("c1", b.nextLead().openCall!!.clientCallId)

        b.callEnded("c1", 30, null)
        // A callback time one millisecond in the past is refused.
        assertTrue(fails { b.saveResult("c1", "callback", "", iso(t.clock - 1), null, null) })
        assertTrue(b.saveResult("c1", "callback", " ring at 3 ", iso(t.clock + 3_600_000), null, null).saved)
        // Saving again under the same client call id reports already, even with different notes.
        assertTrue(b.saveResult("c1", "callback", null, iso(t.clock + 3_600_000), null, null).already)
        // Ali now waits for his callback, so the next lead is Siti.
        assertEquals(siti, b.nextLead().lead!!.id)
        assertEquals(1 to 1, b.today())

        val card = b.customer(ali)
        assertEquals("Call back later", card.statusLabel)
        assertTrue("the card offers results", card.lead.results.isNotEmpty())
        assertEquals(listOf("Call" to "Call back later"), card.history.map { it.what to it.result })
    }

    @Test fun dncAndWhatsAppOutcomes() = runBlocking {
        val list = t.list()
        val siti = t.customer(list, "Siti", "0198765432")
        val bob = t.customer(list, "Bob", "0171234567")
        b.clockIn(); b.setPaused(false)
        // The last argument of startCall is 1 here, where the first test passes null.
        b.startCall(siti, "c2", "dev", 1)
        b.saveResult("c2", "dnc", null, null, 0, null)
        assertEquals(1, b.setup.dncCount())
        val card = b.customer(siti)
        // A customer on do-not-call offers no results on the card, and choose refuses them.
        assertTrue(card.dnc && card.lead.results.isEmpty())
        assertTrue(fails { b.choose(siti) })

        assertEquals(bob, b.nextLead().lead!!.id)
        b.startCall(bob, "c3", "dev", null)
        b.saveResult("c3", "whatsapp", null, null, 12, null)
        // Once the WhatsApp result is saved, the next heartbeat reports calling as paused.
        assertTrue("a WhatsApp result pauses calling", b.heartbeat("dev", 1).paused)
        val wa = b.whatsapp("c3")
        // The local number 0171234567 is given in international form as 60171234567.
        assertEquals("60171234567", wa.phone)
        assertTrue(wa.text!!.startsWith("Hai Bob, saya Aina"))
        assertNotNull(b.whatsapp("nope").refused)
    }

    @Test fun findAndFollowUpFromTheCustomerCard() = runBlocking {
        val list = t.list()
        val ali = t.customer(list, "Ali", "0123456789")
        t.customer(list, "Alia", "0111234567")
        // A number fragment matches only Ali. "ali" matches both Ali and Alia, and "012 345 6789"
        // matches once its spaces are removed.
        assertEquals(listOf(ali), b.findCustomer("6789").customers.map { it.id })
        assertEquals(2, b.findCustomer("ali").customers.size)
        assertEquals("0123456789", b.findCustomer("012 345 6789").customers.single().phone)
        // "12 34" is refused rather than searched.
        assertNotNull(b.findCustomer("12 34").refused)

        // A customer call with neither a result nor a non-blank note is refused.
        assertTrue(fails { b.saveCustomerCall("r0", ali, null, " ", null) })
        assertTrue(b.saveCustomerCall("r1", ali, "sale", "paid cash", null).saved)
        // Reusing the request id "r1" reports already instead of saving twice.
        assertTrue(b.saveCustomerCall("r1", ali, "sale", "paid cash", null).already)
        assertTrue(b.saveCustomerCall("r2", ali, null, "note only", null).saved)
        val card = b.customer(ali)
        assertEquals("Sale (customer bought)", card.statusLabel)
        // The result and the note each leave their own history entry, with the newest first.
        assertEquals(listOf("Note", "Status changed"), card.history.map { it.what })
    }
}
