/*
 * Builds the three label/value lists a customer card shows for a lead: headline rows, status boxes
 * and a trailing list of further details. A row is dropped when its value is null or blank. The
 * exceptions are team-mode boxes, which keep a dash placeholder, and Tries, which always appears.
 */
package my.com.valvilin.mobile.rules

import my.com.valvilin.mobile.data.Lead

/**
 * What the customer card shows for a lead.
 */
object CardRules {
    data class Content(
        /** The top rows, empty ones left out. */
        val rows: List<Pair<String, String>>,
        /** The boxes: order status, net month and tries. */
        val boxes: List<Pair<String, String>>,
        /** Everything behind them. */
        val more: List<Pair<String, String>>,
    )

    /**
     * [fields] are added after campaign and other orders, before the lead's non-blank details.
     * [orderDay] turns the lead's order date into the text shown next to the order number.
     */
    fun of(lead: Lead, fields: List<Pair<String, String>>, orderDay: (String?) -> String? = { it }): Content {
        // Product and order rows each join two parts, so a row disappears only when both of its
        // parts are blank.
        val rows = listOfNotNull(
            join(lead.product, lead.productCode)?.let { "Product" to it },
            join(lead.orderNo, orderDay(lead.orderDate))?.let { "Order no" to it },
            lead.chsStatus?.takeIf(String::isNotBlank)?.let { "CHS status" to it },
        )
        val tries = "Tries" to lead.attempts.toString()
        // Solo mode leaves out empty boxes; team mode shows a dash in their place.
        val boxes = if (lead.solo) listOfNotNull(
            lead.orderStatus?.takeIf { it.isNotBlank() }?.let { "Order status" to it },
            lead.netMonth?.let { "Net month" to it.toString() },
            tries,
        ) else listOf(
            "Order status" to (lead.orderStatus?.takeIf { it.isNotBlank() } ?: "–"),
            "Net month" to (lead.netMonth?.toString() ?: "–"),
            tries,
        )
        // Only detail values are checked for blank, so a detail with a blank label but a value is
        // kept.
        val more = listOfNotNull(
            lead.campaign?.takeIf { it.isNotBlank() }?.let { "Campaign" to it },
            lead.otherOrders?.takeIf(String::isNotBlank)?.let { "Other orders" to it },
        ) + fields + lead.details.filter { it.second.isNotBlank() }
        return Content(rows, boxes, more)
    }

    /**
     * Skips null or blank parts and joins the rest with a middle dot, and turns an empty result
     * into null so the row is dropped. For example, ("A1", null) gives "A1".
     */
    private fun join(vararg parts: String?): String? =
        parts.filter { !it.isNullOrBlank() }.joinToString(" · ").ifEmpty { null }
}
