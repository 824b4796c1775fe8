package my.com.valvilin.mobile.local

/**
 * Fields for a customer added by hand: [name] + [phone] are required, the rest
 * optional. [listId] is the target list, or null.
 */
data class NewCustomer(
    val listId: Long?,
    val name: String,
    val phone: String,
    val product: String = "",
    val notes: String = "",
)
