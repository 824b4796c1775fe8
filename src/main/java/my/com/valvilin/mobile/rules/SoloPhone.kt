/*
 * Reduces raw input to digits, rewrites country-code and bare forms to start with 0, and returns
 * the result only if it matches the 01 mobile pattern. international() turns that leading 0 back
 * into 60.
 */
package my.com.valvilin.mobile.rules


/**
 * Normalise a typed/pasted number to a local Malaysian mobile: keep digits;
 * 0060→60; 60XXXXXXXX→0…; bare X…→0X…; anything that is not a mobile → null.
 * Pure; unit-testable.
 */
object SoloPhone {
    fun mobile(raw: String?): String? {
        var digits = (raw ?: "").filter { it.isDigit() }
        if (digits.isEmpty()) return null
        if (digits.startsWith("0060")) digits = digits.drop(2)
        when {
            // For example, 0060123456789 becomes 60123456789, and then 0123456789.
            digits.startsWith("60") && digits.length >= 10 -> digits = "0" + digits.drop(2)
            !digits.startsWith("0") && digits.isNotEmpty() && digits[0] in '1'..'9' -> digits = "0$digits"
        }
        return if (Regex("""^01\d{8,9}$""").matches(digits)) digits else null
    }

    /** The local number with its leading 0 replaced by 60. */
    fun international(mobile: String): String = "60" + mobile.drop(1)
}
