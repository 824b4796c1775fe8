/*
 * Unit tests for form rules on fixed inputs and a fixed now: FieldRules checks and diffs lead
 * fields against user inputs, while PasswordRules, ResultRules and SearchRules return the first
 * problem as a message, or null when there is none.
 */
package my.com.valvilin.mobile.rules

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import my.com.valvilin.mobile.data.LeadField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Lead fields, passwords, results and the customer search. */
class FormRulesTest {
    private val now = Instant.parse("2024-05-01T10:00:00Z")

    @Test fun fieldProblemsCheckTypesAndRequiredOnlyForSalesAndAppointments() {
        val fields = listOf(
            LeadField("amt", "Amount", type = "money", fills = true, required = true),
            LeadField("day", "Day", type = "date", fills = true, value = JsonPrimitive("2024-02-31")),
            LeadField("pick", "Pick", type = "select", options = listOf("a", "b"), fills = true),
            LeadField("note", "Note", fills = true, maxLength = 3),
            LeadField("ro", "Read only", type = "number", value = JsonPrimitive("x")),
        )
        val inputs = mapOf("pick" to FieldInput.Text("c"), "note" to FieldInput.Text("abcd"))
        // For a callback result the required Amount is not reported; the day is not a real
        // calendar date, c is not an option, abcd passes three characters, and the read-only field
        // without fills is not checked at all.
        assertEquals(
            listOf("Day must be a date (YYYY-MM-DD)", "Pick: pick one of the given choices", "Note is too long (max 3 characters)"),
            FieldRules.problems(fields, inputs, "callback"),
        )
        // A sale result makes required fields count, so Amount's message comes first.
        assertEquals("Amount is required for this result", FieldRules.problems(fields, inputs, "sale").first())
        assertEquals(listOf("Amount must be an amount like 129.90"), FieldRules.problems(fields.take(1), mapOf("amt" to FieldInput.Text("1.234")), null))
    }

    @Test fun fieldChangesHoldOnlyEditedTypedValues() {
        val fields = listOf(
            LeadField("ok", "OK", type = "checkbox", fills = true, value = JsonPrimitive(true)),
            LeadField("tags", "Tags", type = "multiselect", fills = true, value = JsonArray(listOf(JsonPrimitive("b")))),
            LeadField("name", "Name", fills = true, value = JsonPrimitive("abc")),
        )
        val inputs = mapOf(
            "ok" to FieldInput.Flag(true),
            "tags" to FieldInput.Many(setOf("c", "a")),
            "name" to FieldInput.Text(" abd "),
        )
        // ok is left out because its input equals the stored true; tags are written sorted; name
        // is trimmed to abd, which differs from abc, so it stays.
        assertEquals(
            JsonObject(mapOf("tags" to JsonArray(listOf(JsonPrimitive("a"), JsonPrimitive("c"))), "name" to JsonPrimitive("abd"))),
            FieldRules.changes(fields, inputs),
        )
        assertEquals("Yes", FieldRules.display(fields[0]))
        assertEquals("b", FieldRules.display(fields[1]))
    }

    @Test fun passwordRulesInOrder() {
        assertEquals("Enter your current password.", PasswordRules.problem("ali", "", "x", "y"))
        assertEquals("The new password needs at least 10 characters.", PasswordRules.problem("ali", "old", "short", "short"))
        // Forty é are 40 characters yet over the limit, so the length counted here is larger than
        // the character count; in UTF-8 they are 80 bytes.
        assertEquals("The new password can have at most 72 characters.", PasswordRules.problem("ali", "old", "é".repeat(40), "é".repeat(40)))
        assertEquals("The two new passwords are not the same.", PasswordRules.problem("ali", "old", "abcdefghij", "abcdefghik"))
        assertEquals("Choose a password different from the current one.", PasswordRules.problem("ali", "abcdefghij", "abcdefghij", "abcdefghij"))
        // The login ID's part after the dot, ignoring case, equals the new password.
        assertEquals("Your login ID can't be your password.", PasswordRules.problem("ex.AliBabaXYZ", "old", "alibabaxyz", "alibabaxyz"))
        assertNull(PasswordRules.problem("ex.ali", "old", "a good long one", "a good long one"))
    }

    @Test fun resultRules() {
        assertEquals("Pick a result.", ResultRules.problem(null, null, "", null, now))
        assertEquals("Notes: at most 1000 characters.", ResultRules.problem("x", null, "n".repeat(1001), null, now))
        assertEquals("Pick the callback date and time.", ResultRules.problem("cb", "callback", "", null, now))
        // The callback time must be after now: now itself is refused, and a minute later passes.
        assertEquals("Pick a callback time in the future.", ResultRules.problem("cb", "callback", "", now, now))
        assertNull(ResultRules.problem("cb", "callback", "", now.plusSeconds(60), now))
        val results = listOf("SALE" to "done", "NA" to "retry", "BUSY" to "retry")
        // Index 0 yields NA, not SALE, so the index counts among the retry results; 5 is out of
        // range.
        assertEquals("NA", ResultRules.preselect(results, 0))
        assertNull(ResultRules.preselect(results, 5))
        assertNull(ResultRules.preselect(results, null))
    }

    @Test fun searchRules() {
        // 6012 passes while 12345 is refused, so the check is on the number's shape, not its
        // length alone.
        assertNull(SearchRules.problem("6012"))
        assertNull(SearchRules.problem("+60 12-345 6789"))
        assertNull(SearchRules.problem("03-2345 6789"))
        assertEquals(SearchRules.WHAT, SearchRules.problem("12345"))
        assertEquals(SearchRules.WHAT, SearchRules.problem("ali"))
        // NOTE_ONLY needs only a non-blank note; with no choice the result problem applies.
        assertEquals("Write a note.", SearchRules.saveProblem(SearchRules.NOTE_ONLY, null, " ", null, now))
        assertNull(SearchRules.saveProblem(SearchRules.NOTE_ONLY, null, "called", null, now))
        assertEquals("Pick a result.", SearchRules.saveProblem(null, null, "x", null, now))
    }
}
