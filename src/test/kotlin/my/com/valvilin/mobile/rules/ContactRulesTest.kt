/*
 * Unit tests for contact rules: SoloPhone reduces numbers to a local mobile form, and ContactRules
 * picks one number per contact, builds deduplicated rows sorted by name and filters them.
 */
package my.com.valvilin.mobile.rules

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Phone numbers, contact rows and the contact search. */
class ContactRulesTest {
    private fun contact(id: Long, name: String?, vararg numbers: Pair<String, Boolean>, labels: Set<String> = emptySet()) =
        PhoneContact(id, name, numbers.map { ContactNumber(it.first, it.second) }, labels)

    @Test fun soloPhoneNormalisesToLocalMobiles() {
        assertEquals("0123456789", SoloPhone.mobile("+60 12-345 6789"))
        assertEquals("0123456789", SoloPhone.mobile("0060123456789"))
        assertEquals("0123456789", SoloPhone.mobile("123456789"))
        // A 03 landline and an empty string both give null.
        assertNull(SoloPhone.mobile("03-2345 6789"))
        assertNull(SoloPhone.mobile(""))
        assertEquals("60123456789", SoloPhone.international("0123456789"))
    }

    @Test fun pickPrefersAnAcceptedMobile() {
        // junk is not a mobile; of the two mobiles, the one flagged true wins although it comes
        // later.
        assertEquals("0198765432", ContactRules.pick(contact(1, "A", "junk" to true, "0123456789" to false, "0198765432" to true)))
        assertEquals("0123456789", ContactRules.pick(contact(1, "A", "0123456789" to false)))
        assertNull(ContactRules.pick(contact(1, "A", "0323456789" to true)))
    }

    @Test fun rowsDropDuplicatesAndSortByName() {
        val rows = ContactRules.rows(listOf(
            contact(3, "zed", "0123456789" to true),
            contact(1, "  ali   baba ", "+60123456789" to true), // same number: dropped, first in input wins
            contact(2, null, "0198765432" to true),
            contact(4, "Bee", "03-1234" to true),
            contact(5, "  siti \t aminah ", "0171234567" to true),
        ))
        // Contact 4 has no mobile and contact 1 repeats contact 3's number once normalised, so
        // both drop out; a null name shows the number, and inner whitespace collapses to one
        // space.
        assertEquals(listOf("0198765432", "siti aminah", "zed"), rows.map { it.name })
        assertEquals(listOf(2L, 5L, 3L), rows.map { it.contactId })
    }

    @Test fun filterByNumberNameAndLabel() {
        val rows = listOf(
            ContactRow(1, "Ali Baba", "0123456789", setOf("VIP")),
            ContactRow(2, "Siti", "0198765432", emptySet()),
        )
        // The query is normalised as a phone number, digits also match inside a number, names
        // match ignoring case, and a blank query with a label keeps only rows holding it.
        assertEquals(listOf(1L), ContactRules.filter(rows, "+60 12-345 6789", null).map { it.contactId })
        assertEquals(listOf(2L), ContactRules.filter(rows, "876", null).map { it.contactId })
        assertEquals(listOf(1L), ContactRules.filter(rows, "BABA", null).map { it.contactId })
        assertEquals(listOf(1L), ContactRules.filter(rows, " ", "VIP").map { it.contactId })
        assertEquals(listOf("VIP"), ContactRules.labels(rows))
    }
}
