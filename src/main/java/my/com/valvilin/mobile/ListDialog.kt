/*
 * Models the open Lists-screen dialog as a closed set of data classes, so a when over ListDialog
 * can cover every case. The shared busy and error let the screen show progress or a message
 * without knowing which dialog is open.
 */
package my.com.valvilin.mobile

import my.com.valvilin.mobile.local.ListDeleteCounts
import my.com.valvilin.mobile.local.SoloList

/** Dialogs of the Lists screen; each carries its own busy and error state. */
sealed interface ListDialog {
    /**
     * Every variant overrides these as constructor properties, so copy can change them.
     */
    val busy: Boolean
    val error: String?

    /** [then] is the form to return to after the list is created, if any. */
    data class New(val then: Form? = null, override val busy: Boolean = false,
                   override val error: String? = null) : ListDialog

    data class Rename(val list: SoloList, override val busy: Boolean = false,
                      override val error: String? = null) : ListDialog

    /**
     * The counts are fixed when this value is built; this type never refreshes them.
     */
    data class Delete(val list: SoloList, val counts: ListDeleteCounts,
                      override val busy: Boolean = false,
                      override val error: String? = null) : ListDialog
}
