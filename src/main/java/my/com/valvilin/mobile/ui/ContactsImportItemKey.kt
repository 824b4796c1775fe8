/*
 * Maps a list index to a key by applying the given key function to the contact row at that index.
 */
package my.com.valvilin.mobile.ui

import my.com.valvilin.mobile.rules.ContactRow

/** Looks up the key of the row at an index. */
internal class ContactsImportItemKey(
    private val key: (ContactRow) -> Any,
    private val items: List<ContactRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
