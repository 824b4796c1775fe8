/*
 * Maps a list index to a content type by applying the given function to the contact row at that
 * index; a null result is passed through.
 */
package my.com.valvilin.mobile.ui

import my.com.valvilin.mobile.rules.ContactRow

/** Looks up the content type of the row at an index. */
internal class ContactsImportItemContentType(
    private val contentType: (ContactRow) -> Any?,
    private val items: List<ContactRow>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, because List.get throws for anything outside it.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
