package my.com.valvilin.mobile.rules

/**
 * A number saved against a customer; [mobile] marks a mobile number.
 */
data class ContactNumber(val number: String, val mobile: Boolean)
