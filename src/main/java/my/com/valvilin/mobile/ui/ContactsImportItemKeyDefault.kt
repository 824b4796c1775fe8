/*
 * Supplies null as the content type for every item, whatever it holds.
 */
package my.com.valvilin.mobile.ui

/** Default content type: none for any item. */
internal class ContactsImportItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
