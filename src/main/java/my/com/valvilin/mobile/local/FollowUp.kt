/*
 * Follow-up entry with overdue and today flags; toString reveals only customerId, hiding personal
 * fields.
 */
package my.com.valvilin.mobile.local

data class FollowUp(
    val customerId: Long,
    val name: String?,
    val phone: String?,
    val product: String?,
    val at: Long?,
    val overdue: Boolean,
    val today: Boolean,
    val note: String?,
) {
    override fun toString() = "FollowUp($customerId)"
}
