/*
 * Checks the SoloLists rules for naming lists, adding customers, known numbers, importing contacts
 * and deleting a list. problem casts the thrown exception to SoloProblem, so any other exception
 * fails the test with a cast error.
 */
package my.com.valvilin.mobile.local

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoloListsTest {
    private val t = TestSolo()
    private val lists = t.backend.lists
    private fun problem(block: () -> Unit) = runCatching(block).exceptionOrNull()?.let { (it as SoloProblem).message }

    @Test fun createRenameAndNames() {
        val a = t.list("Leads")
        val b = t.list("Old  ones")
        // Names are compared trimmed and without regard to case, so " leads " clashes with
        // "Leads".
        assertEquals("You already have a list called \"leads\".", problem { lists.createList(" leads ") })
        assertEquals("Type a name for the list.", problem { lists.createList("  ") })
        lists.renameList(a, "LEADS")
        assertEquals("You already have a list called \"leads\".", problem { lists.renameList(b, "leads") })
        // A list can be renamed to a different case of its own name. "Old  ones" is stored with
        // its double space collapsed.
        assertEquals(listOf("LEADS", "Old ones"), lists.lists().map { it.name })
    }

    @Test fun addCustomerRules() {
        val a = t.list("Leads")
        // The spaces in the name are trimmed and collapsed, and the +60 number is stored as
        // 0123456789, as the message on the duplicate shows.
        t.customer(a, " Ali   bin Abu ", "+60 12-345 6789")
        assertEquals("Pick a list.", problem { lists.addCustomer(NewCustomer(null, "X", "0123456780")) })
        // A number starting 03 is refused as not a mobile number.
        assertEquals("Type a Malaysian mobile number, like 012-345 6789.", problem { t.customer(a, "X", "0312345678") })
        assertEquals("This number is already on the phone: Ali bin Abu in \"Leads\".", problem { t.customer(a, "X", "0123456789") })
        t.backend.setup.addDnc("0123456789")
        // Once the number is on do-not-call, that message is shown instead of the duplicate
        // message.
        assertEquals("This number is on your Do not call list.", problem { t.customer(a, "X", "0123456789") })
        lists.addCustomer(NewCustomer(a, "Siti", "0198765432", notes = "likes TV"))
        assertEquals(SoloList(a, "Leads", 2, 0, 1), lists.list(a))
        assertEquals(listOf("Siti"), lists.customers(a, "8765").customers.map { it.name })
        // Ali's number is both on the phone and on do-not-call, and it is reported as ON_DNC.
        assertEquals(mapOf("0123456789" to SoloLists.ON_DNC, "0198765432" to SoloLists.ON_PHONE), lists.knownNumbers())
        // Of the five contacts, Bob is valid, the next has a blank name, Dup is already on the
        // phone, No is on do-not-call and Bad is not a valid number.
        val summary = lists.importContacts(a, listOf("Bob" to "017-123 4567", "" to "0111234567", "Dup" to "0198765432", "No" to "0123456789", "Bad" to "999"))
        assertEquals(ImportSummary(2, 1, 1), summary)
    }

    @Test fun deleteWaitsForTheOpenCallThenKeepsTheCall() = runBlocking {
        val a = t.list("Leads")
        val ali = t.customer(a, "Ali", "0123456789")
        t.backend.clockIn(); t.backend.setPaused(false)
        t.backend.startCall(ali, "c1", "dev", null)
        assertEquals(ListDeleteCounts(1, 1), lists.deleteCounts(a))
        // Deleting is refused while c1 still has no result.
        assertTrue(problem { lists.deleteList(a) }!!.startsWith("A call of this list has no result yet."))
        t.backend.saveResult("c1", "retry", null, null, 0, null)
        lists.deleteList(a)
        assertEquals(emptyList<SoloList>(), lists.lists())
        // After the delete, the call row c1 stays but no longer has a customer_id.
        assertNull(one(t.sql, "select customer_id from calls where client_call_id = 'c1'") { it.long(0) })
        // Once the list is deleted, its id gives LIST_GONE.
        assertEquals(SoloLists.LIST_GONE, problem { lists.renameList(a, "X") })
    }
}
