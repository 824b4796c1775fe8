/*
 * Holds the import dialog's data as one immutable value, changed through the data class copy. The
 * visible rows and the label choices are worked out from rows on every read and are never stored.
 */
package my.com.valvilin.mobile

import my.com.valvilin.mobile.rules.ContactRow
import my.com.valvilin.mobile.rules.ContactRules

/** State of the import dialog; which rows are shown comes from [ContactRules]. */
data class ImportState(
    val listId: Long?,
    val allowed: Boolean? = null,
    val rows: List<ContactRow>? = null,
    val known: Map<String, String> = emptyMap(),
    val query: String = "",
    val label: String? = null,                             // label filter
    val selected: Set<String> = emptySet(),
    val busy: Boolean = false,
    val error: String? = null,
) {
    /**
     * A getter with no backing field, so it is recomputed on each access and left out of equals
     * and copy; null rows reach the rules as an empty list.
     */
    val shown get() = ContactRules.filter(rows.orEmpty(), query, label)
    val labels get() = ContactRules.labels(rows.orEmpty())

    // Only counts, not the row contents.
    override fun toString() = "ImportState(rows=${rows?.size}, selected=${selected.size})"
}
