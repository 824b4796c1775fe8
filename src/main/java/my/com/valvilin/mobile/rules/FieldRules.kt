/*
 * Carries a dynamic field's value through its edit cycle. initial turns a LeadField's JSON value
 * into a FieldInput, problems validates inputs for the fillable fields against their type and the
 * chosen result, and changes emits only the edited values as a JSON patch. initial is the shared
 * baseline: problems falls back to it when a field has no input, and changes compares against it
 * to skip untouched fields. Fields without fills take no part in either step.
 */
package my.com.valvilin.mobile.rules

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import my.com.valvilin.mobile.data.LeadField

/**
 * The dynamic field engine's rules: seeds each field's initial input, formats its
 * current value, validates, and shapes the typed `changes` patch — with no hardcoded
 * field names.
 */
object FieldRules {

    /** Result statuses that demand every required field be filled. */
    val REQUIRED_FOR: Set<String> = setOf("appointment", "sale")

    /**
     * Allows a sign and any number of decimals, so "-5" and "1.234" pass here.
     */
    private val NUMBER = Regex("^-?[0-9]+(\\.[0-9]+)?$")
    /**
     * Has no sign and at most two decimals, so "-5" and "1.234" fail.
     */
    private val MONEY = Regex("^[0-9]+(\\.[0-9]{1,2})?$")
    /**
     * A leading 0 then 8 to 10 digits, for 9 to 11 digits in all. Spaces or dashes fail.
     */
    private val PHONE = Regex("^0[0-9]{8,10}$")
    /**
     * Requires exactly one @, no whitespace, and a dot after the @.
     */
    private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    // ISO uuuu-MM-dd. STRICT: an impossible date such as Feb 31 fails to parse.
    private val DATE: DateTimeFormatter =
        DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT)

    /** Seed a field's input from its current value — real booleans/sets for checkbox/
     *  multiselect (the untouched/false distinction), strings otherwise. */
    fun initial(f: LeadField): FieldInput = when (f.type) {
        "checkbox" -> FieldInput.Flag((f.value as? JsonPrimitive)?.booleanOrNull)
        "multiselect" -> FieldInput.Many(
            (f.value as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.toSet() ?: emptySet()
        )
        else -> FieldInput.Text((f.value as? JsonPrimitive)?.contentOrNull ?: "")
    }

    /** The field's current value as display text, or null when there is none. */
    fun display(f: LeadField): String? = when (val v = f.value) {
        // A missing value and a JSON null both show nothing.
        null, is JsonNull -> null
        is JsonArray -> v.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.joinToString(", ").ifEmpty { null }
        is JsonPrimitive -> {
            // booleanOrNull reads the content, so a quoted "true" or "false" string also shows as
            // Yes or No.
            val b = v.booleanOrNull
            when {
                b != null -> if (b) "Yes" else "No"
                else -> v.contentOrNull?.takeIf { it.isNotBlank() }
            }
        }
        else -> null
    }

    /**
     * Whitespace-only text counts as empty, the same as an untouched flag or an empty set.
     */
    private fun isEmpty(input: FieldInput?): Boolean = when (input) {
        null -> true
        is FieldInput.Text -> input.value.isBlank()
        is FieldInput.Flag -> input.value == null
        is FieldInput.Many -> input.values.isEmpty()
    }

    /**
     * Validate the filled fields. Empty is fine unless the field is required AND the
     * chosen result demands it; a filled value must match its type + max length.
     */
    fun problems(fields: List<LeadField>, inputs: Map<String, FieldInput>, resultStatus: String?): List<String> {
        val out = mutableListOf<String>()
        for (f in fields.filter { it.fills }) {
            // With no input, the stored value is validated as seeded, so an untouched bad value
            // still reports.
            val input = inputs[f.key] ?: initial(f)
            val problem = when {
                // An empty value is never type-checked. A required field left blank fails only
                // when the result is appointment or sale.
                isEmpty(input) ->
                    if (f.required && resultStatus in REQUIRED_FOR) "${f.label} is required for this result" else null
                else -> problem(f, input)
            }
            problem?.let { out.add(it) }
        }
        return out
    }

    private fun problem(f: LeadField, input: FieldInput): String? {
        // text is null for Flag and Many inputs, so a text-typed field holding one fails its type
        // check.
        val text = (input as? FieldInput.Text)?.value?.trim()  // text-producing controls
        when (f.type) {
            "number", "money" -> {
                // Money is tested against NUMBER first, so "abc" gets the number message and
                // "12.345" gets the amount message.
                if (text == null || !text.matches(NUMBER)) return "${f.label} must be a number"
                if (f.type == "money" && !text.matches(MONEY)) return "${f.label} must be an amount like 129.90"
            }
            "select" ->
                if (text == null || text !in f.options) return "${f.label}: pick one of the given choices"
            "date" ->
                if (text == null || runCatching { LocalDate.parse(text, DATE) }.isFailure)
                    // Catches malformed strings as well as impossible dates such as Feb 31, which
                    // STRICT rejects.
                    return "${f.label} must be a date (YYYY-MM-DD)"
            "email" ->
                if (text == null || !text.matches(EMAIL)) return "${f.label} must be an email address"
            "phone" ->
                if (text == null || !text.matches(PHONE)) return "${f.label} must be a Malaysian phone number"
            "multiselect" ->
                if (input !is FieldInput.Many || !f.options.containsAll(input.values)) return "${f.label}: pick from the given choices"
            "checkbox" ->
                if (input !is FieldInput.Flag) return "${f.label} must be yes or no"
            else -> Unit
        }
        // Only text inputs count toward the max length; other inputs measure 0.
        if ((text?.length ?: 0) > (f.maxLength ?: Int.MAX_VALUE)) return "${f.label} is too long (max ${f.maxLength} characters)"
        return null
    }

    /** Only the fields whose input differs from their initial value go in the patch.
     *  Values are typed: booleans stay JSON booleans (an untouched flag becomes ""),
     *  multiselect a sorted JSON list, the rest trimmed strings. */
    fun changes(fields: List<LeadField>, inputs: Map<String, FieldInput>): JsonObject {
        val out = mutableMapOf<String, JsonElement>()
        for (f in fields.filter { it.fills }) {
            // A field with no input entry is left out of the patch.
            val input = inputs[f.key] ?: continue
            // This is data-class equality, so sets compare without regard to order. Input "abc "
            // against initial "abc" counts as changed and is sent trimmed as "abc".
            if (input == initial(f)) continue  // unchanged — not part of this fill
            out[f.key] = when (input) {
                is FieldInput.Text -> JsonPrimitive(input.value.trim())
                is FieldInput.Flag -> input.value?.let { JsonPrimitive(it) } ?: JsonPrimitive("")
                is FieldInput.Many -> JsonArray(input.values.sorted().map { JsonPrimitive(it) })
            }
        }
        // When nothing changed, this is an empty object.
        return JsonObject(out)
    }
}
