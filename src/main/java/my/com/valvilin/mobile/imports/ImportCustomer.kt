package my.com.valvilin.mobile.imports

/**
 * One customer read from an imported file. `details` holds label/value pairs
 * in file column order.
 */
data class ImportCustomer(
    val name: String,
    val phone: String,
    val product: String? = null,
    val productCode: String? = null,
    val orderNo: String? = null,
    val orderDate: String? = null,
    val orderStatus: String? = null,
    val chsStatus: String? = null,
    val netMonth: Int? = null,
    val otherOrders: String? = null,
    val notes: String? = null,
    val details: List<Pair<String, String>> = emptyList()
)
