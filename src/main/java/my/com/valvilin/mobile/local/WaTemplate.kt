package my.com.valvilin.mobile.local

/** One saved WhatsApp message. */
data class WaTemplate(val id: Long, val text: String, val isDefault: Boolean)
