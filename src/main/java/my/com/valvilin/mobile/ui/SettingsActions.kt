package my.com.valvilin.mobile.ui

import my.com.valvilin.mobile.CallingForm
import my.com.valvilin.mobile.RemoveStep
import my.com.valvilin.mobile.SettingsPage
import my.com.valvilin.mobile.TemplateEdit
import my.com.valvilin.mobile.local.DncNumber
import my.com.valvilin.mobile.local.ResultLabel
import my.com.valvilin.mobile.local.WaTemplate

/** Settings-only callbacks bundled into one object, so Settings takes the state values plus
 *  ONE `a: SettingsActions` parameter. Every callback defaults to a no-op. */
internal class SettingsActions(
    val close: () -> Unit = {},
    val open: (SettingsPage) -> Unit = {},
    val back: () -> Unit = {},
    val editCalling: (CallingForm) -> Unit = {},
    val saveCalling: () -> Unit = {},
    val rename: (ResultLabel?) -> Unit = {},
    val saveRename: (String) -> Unit = {},
    val toggleShown: (ResultLabel) -> Unit = {},
    val move: (ResultLabel, Boolean) -> Unit = { _, _ -> },
    val editTemplate: (TemplateEdit?) -> Unit = {},
    val saveTemplate: (String) -> Unit = {},
    val askDelete: (WaTemplate?) -> Unit = {},
    val deleteTemplate: () -> Unit = {},
    val makeDefault: (WaTemplate) -> Unit = {},
    val dncSearch: (String) -> Unit = {},
    val addDnc: (String, String, () -> Unit) -> Unit = { _, _, _ -> },
    val askUnblock: (DncNumber?) -> Unit = {},
    val unblock: () -> Unit = {},
    val exportSave: () -> Unit = {},
    val exportShare: () -> Unit = {},
    val startRemove: () -> Unit = {},
    val removeStep: (RemoveStep) -> Unit = {},
    val cancelRemove: () -> Unit = {},
    val removeData: (String) -> Unit = {},
    val signOut: () -> Unit = {},
)
