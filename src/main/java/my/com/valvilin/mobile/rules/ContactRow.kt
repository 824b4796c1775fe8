/*
 * Carries one phone contact as plain data with a shortened string form.
 */
package my.com.valvilin.mobile.rules

/**
 * One row of the phone's contact list. toString shows only the id, leaving out name,
 * phone and labels.
 */
data class ContactRow(val contactId: Long, val name: String, val phone: String, val labels: Set<String>) {
    /**
     * equals and hashCode still use all four fields.
     */
    override fun toString(): String = "ContactRow($contactId)"
}
