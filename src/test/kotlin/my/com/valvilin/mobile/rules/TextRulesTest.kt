/*
 * Unit tests for text rules: WhatsAppText checks and fills placeholders, WhatsAppChoice picks the
 * WhatsApp app and builds the send link, CardRules lays out a lead card, and Quotes indexes wrap.
 */
package my.com.valvilin.mobile.rules

import my.com.valvilin.mobile.data.Lead
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** WhatsApp text and choice, the customer card and the quotes. */
class TextRulesTest {
    @Test fun whatsAppTextChecksPlaceholdersAndFills() {
        assertEquals("Type a message.", WhatsAppText.problem("  "))
        // Placeholder names are case-sensitive.
        assertEquals("Use only {customer}, {agent}, {product} and {order_no} in the message.", WhatsAppText.problem("Hi {Customer}"))
        assertNull(WhatsAppText.problem("Hi {customer}, {agent} here about {order_no}"))
        // The customer is trimmed and title-cased, the agent gives only the first word, a null
        // product fills empty, and the double space collapses.
        assertEquals(
            "Hi Ali Baba, Siti here about .\nOrder 42",
            WhatsAppText.fill("Hi {customer}, {agent} here about {product}.\nOrder  {order_no}", " aLI baBA ", " siti  aminah", null, "42"),
        )
        // A blank customer name fills as cik.
        assertEquals("Hi cik", WhatsAppText.fill("Hi {customer}", " ", "x", null, null))
    }

    @Test fun whatsAppChoiceAndLink() {
        val both = listOf(WhatsAppChoice.CONSUMER, WhatsAppChoice.BUSINESS)
        // One installed app opens despite another preference; with both installed, a saved choice
        // opens and an unknown one asks.
        assertEquals(WhatsAppChoice.Decision.NotInstalled, WhatsAppChoice.decide(emptyList(), null))
        assertEquals(WhatsAppChoice.Decision.Open(WhatsAppChoice.BUSINESS), WhatsAppChoice.decide(listOf(WhatsAppChoice.BUSINESS), WhatsAppChoice.CONSUMER))
        assertEquals(WhatsAppChoice.Decision.Open(WhatsAppChoice.BUSINESS), WhatsAppChoice.decide(both, WhatsAppChoice.BUSINESS))
        assertEquals(WhatsAppChoice.Decision.Ask(both), WhatsAppChoice.decide(both, "gone"))
        assertEquals("WhatsApp Business", WhatsAppChoice.label(WhatsAppChoice.BUSINESS))
        // The phone becomes digits only; the text is percent-encoded, with + as %2B.
        assertEquals(
            "https://api.whatsapp.com/send?phone=60123456789&text=Hi%20there%2B%26",
            WhatsAppChoice.link("+60 12-345 6789", "Hi there+&"),
        )
    }

    @Test fun cardShowsDashesForTeamAndDropsEmptiesForSolo() {
        val lead = Lead(1, product = "Oil", productCode = " ", orderNo = "A1", orderDate = "2024-05-01", attempts = 2,
            campaign = "May", details = listOf("Colour" to "red", "Size" to " "))
        // Team shows – for missing boxes and drops blank values such as the code and Size; solo
        // keeps only Tries.
        val team = CardRules.of(lead, listOf("Field" to "v"), orderDay = { "1 May" })
        assertEquals(listOf("Product" to "Oil", "Order no" to "A1 · 1 May"), team.rows)
        assertEquals(listOf("Order status" to "–", "Net month" to "–", "Tries" to "2"), team.boxes)
        assertEquals(listOf("Campaign" to "May", "Field" to "v", "Colour" to "red"), team.more)
        assertEquals(listOf("Tries" to "2"), CardRules.of(lead.copy(solo = true), emptyList()).boxes)
    }

    @Test fun quotesWrapBothWays() {
        val n = Quotes.ALL.size
        // n wraps to 0, -1 to the last, and next after the last is 0.
        assertEquals(Quotes.ALL[0], Quotes.at(n))
        assertEquals(Quotes.ALL[n - 1], Quotes.at(-1))
        assertEquals(0, Quotes.next(n - 1))
    }
}
