/*
 * Immutable settings-screen state, in which page picks the SettingsPage shown, starting at MAIN,
 * and every other field defaults to null, zero, empty or false.
 */
package my.com.valvilin.mobile

import my.com.valvilin.mobile.local.DncNumber
import my.com.valvilin.mobile.local.ResultLabel
import my.com.valvilin.mobile.local.WaTemplate

data class SettingsState(
    val page: SettingsPage = SettingsPage.MAIN,
    val calling: CallingForm? = null,
    val results: List<ResultLabel>? = null,
    val renaming: ResultLabel? = null,
    val templates: List<WaTemplate>? = null,
    val editing: TemplateEdit? = null,
    val deleting: WaTemplate? = null,
    val dnc: List<DncNumber>? = null,
    val dncCount: Int = 0,
    val dncQuery: String = "",
    val unblocking: DncNumber? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val saved: String? = null,
)
