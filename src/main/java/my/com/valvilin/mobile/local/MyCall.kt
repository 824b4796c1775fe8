/*
 * Holds one logged call outcome as a value; the generated equals, hashCode and copy still use
 * every field, and only the text form is narrowed.
 */
package my.com.valvilin.mobile.local

/**
 * A logged call outcome, identified by [clientCallId].
 *
 * [toString] shows only [clientCallId], leaving out the customer's name, number, notes
 * and callback time.
 */
data class MyCall(
    val clientCallId: String,
    val at: Long,
    val customerId: Long?,
    val name: String?,
    val phone: String?,
    val phoneLast4: String?,
    val resultCode: String?,
    val resultStatus: String?,
    val resultLabel: String,
    val talkSeconds: Int?,
    val notes: String?,
    val callbackAt: Long?,
) {
    /**
     * Overrides the data class's generated form, which would print every constructor property.
     */
    override fun toString(): String = "MyCall($clientCallId)"
}
