package my.com.valvilin.mobile.rules

/**
 * The user's in-progress entry for one dynamic-form field — a typed sum rather than a
 * single `String` bag, so a checkbox is a real Boolean and a multiselect a real set.
 */
sealed interface FieldInput {
    /** Text, number, money, phone, email, date, and single-select all collapse here:
     *  the value is the string (a select's chosen option, a date's `YYYY-MM-DD`). */
    data class Text(val value: String) : FieldInput

    /** A yes/no toggle; null = untouched (distinguishes "untouched" from "picked No").
     *  Validation ⇒ untouched fails only a required field. */
    data class Flag(val value: Boolean?) : FieldInput

    /** A multi-pick; subset of the field's options. Validation ⇒ empty fails only a
     *  required field. */
    data class Many(val values: Set<String>) : FieldInput
}
