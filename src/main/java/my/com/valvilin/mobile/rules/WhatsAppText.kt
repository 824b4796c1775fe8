/*
 * Checks and fills WhatsApp message templates. problem validates a template first and returns an
 * error text, or null if it is valid. fill then substitutes the four placeholders and tidies the
 * spacing.
 */
package my.com.valvilin.mobile.rules

object WhatsAppText {
    const val MAX = 1000

    val PLACEHOLDERS = listOf("customer", "agent", "product", "order_no")

    fun problem(t: String): String? {
        if (t.isBlank()) return "Type a message."
        if (t.length > MAX) return "The message can have at most 1000 characters."
        // Each brace pair with no closing brace inside is checked, so "{}" and "{Customer}" are
        // rejected because the match is case-sensitive.
        for (match in Regex("""\{([^}]*)}""").findAll(t)) {
            if (match.groupValues[1] !in PLACEHOLDERS) {
                return "Use only {customer}, {agent}, {product} and {order_no} in the message."
            }
        }
        return null
    }

    private fun title(s: String): String =
        s.lowercase().split(" ").joinToString(" ") { word ->
            word.replaceFirstChar { it.uppercase() }
        }

    /**
     * Substitute placeholders, tidy spacing, format names in Title Case, and fall back to
     * "cik" for an empty customer name.
     */
    fun fill(
        template: String,
        customer: String?,
        agent: String,
        product: String?,
        orderNo: String?
    ): String {
        // " aLI baBA " becomes "Ali Baba"; a null, empty or blank name gives "cik".
        val cust = customer?.trim()?.takeIf { it.isNotEmpty() }?.let { title(it) } ?: "cik"
        // Only the first word is kept, so " siti  aminah" gives "Siti"; a blank agent gives an
        // empty string.
        val agentFirst = title(agent.trim().split(Regex("\\s+")).firstOrNull().orEmpty())
        // Collapsing runs of spaces after substitution removes the double spaces left by an empty
        // product or order number; newlines are kept.
        return template
            .replace("{customer}", cust)
            .replace("{agent}", agentFirst)
            .replace("{product}", product?.trim().orEmpty())
            .replace("{order_no}", orderNo?.trim().orEmpty())
            .replace(Regex("[ \\t]{2,}"), " ")
            .trim()
    }
}
