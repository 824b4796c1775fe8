/*
 * The Solo settings: the main page with the calling rules and the way to the other pages, call
 * results, WhatsApp messages, Do not call, export, and removing the data from the phone. The pages
 * draw SettingsState (SoloSettingsViewModel), ExportState and RemoveState (SoloViewModel), and
 * every action goes through one SettingsActions. The Backup page is whatever the caller's slot
 * draws. SoloSettings joins the two view models to the pages.
 */
package my.com.valvilin.mobile.ui

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.Instant
import java.time.LocalTime
import my.com.valvilin.mobile.ExportState
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.RemoveState
import my.com.valvilin.mobile.RemoveStep
import my.com.valvilin.mobile.SettingsPage
import my.com.valvilin.mobile.SettingsState
import my.com.valvilin.mobile.SoloSettingsViewModel
import my.com.valvilin.mobile.SoloViewModel
import my.com.valvilin.mobile.TemplateEdit
import my.com.valvilin.mobile.local.SoloSetup

/**
 * Settings of the open Solo file. [onCallingSaved] hears that the calling rules changed (the call
 * screen reads them again); [backup] draws the Backup page and gets the way back.
 */
@Composable
fun SoloSettings(
    vm: SoloViewModel,
    onClose: () -> Unit,
    onCallingSaved: () -> Unit,
    backup: @Composable (back: () -> Unit) -> Unit,
) {
    // Keying by Graph.soloRun gives each run of the open Solo file its own SoloSettingsViewModel,
    // instead of reusing one already stored under the same key.
    val settings = viewModel<SoloSettingsViewModel>(key = "settings-${Graph.soloRun}")
    // Runs once for each settings instance, and again only when the keyed view model changes, so
    // recompositions don't reload the state.
    LaunchedEffect(settings) { settings.refresh() }
    val s by settings.state.collectAsState()
    val export by vm.export.collectAsState()
    val remove by vm.remove.collectAsState()
    val ctx = LocalContext.current
    // The system file picker hands back the chosen Uri, or null when the user backs out, and
    // exportTo gets it as is.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { vm.exportTo(it) }
    // Every page routes its actions through this one object. open clears the last export result
    // before any page change, and for REMOVE it starts the remove flow before switching. back
    // cancels the remove flow on every page, so leaving the Remove page by any path ends it.
    val a = SettingsActions(
        close = onClose,
        open = { page ->
            vm.clearExport()
            if (page == SettingsPage.REMOVE) vm.startRemove()
            settings.open(page)
        },
        back = {
            vm.cancelRemove()
            settings.back()
        },
        editCalling = settings::editCalling,
        saveCalling = { settings.saveCalling(onCallingSaved) },
        rename = settings::rename,
        saveRename = settings::saveRename,
        toggleShown = settings::toggleShown,
        move = settings::move,
        editTemplate = settings::editTemplate,
        saveTemplate = settings::saveTemplate,
        askDelete = settings::askDelete,
        deleteTemplate = settings::deleteTemplate,
        makeDefault = settings::makeDefault,
        dncSearch = settings::dncSearch,
        addDnc = settings::addDnc,
        askUnblock = settings::askUnblock,
        unblock = settings::unblock,
        exportSave = { save.launch(vm.exportName()) },
        exportShare = {
            vm.exportShare { uri ->
                val send = Intent(Intent.ACTION_SEND).setType("application/zip")
                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The read-URI grant on the intent lets the app chosen in the share sheet read the
                // zip behind the Uri.
                ctx.startActivity(Intent.createChooser(send, null))
            }
        },
        startRemove = vm::startRemove,
        removeStep = vm::removeStep,
        cancelRemove = vm::cancelRemove,
        removeData = vm::removeData,
        signOut = vm::signOut,
    )
    // The Backup page gets a.back rather than settings.back, so leaving it goes through the same
    // path as every other page.
    SoloSettingsScreen(s, export, remove, a) { backup(a.back) }
}

/** One settings page by [SettingsState.page]; the Backup page is drawn by [backup]. */
@Composable
internal fun SoloSettingsScreen(
    s: SettingsState,
    export: ExportState,
    remove: RemoveState?,
    a: SettingsActions,
    backup: @Composable () -> Unit,
) {
    // On the main page both the system back and the arrow close settings; on any other page they
    // return one step.
    val up = if (s.page == SettingsPage.MAIN) a.close else a.back
    BackHandler(onBack = up)
    // Backup returns early, after BackHandler is registered, so system back still works there, but
    // none of this function's header, banners or dialogs is drawn.
    if (s.page == SettingsPage.BACKUP) return backup()
    // The when covers every SettingsPage with no else, so a new page won't compile until it has a
    // title. BACKUP never reaches here and only fills the case.
    val title = when (s.page) {
        SettingsPage.MAIN -> "Settings"
        SettingsPage.RESULTS -> "Call results"
        SettingsPage.TEMPLATES -> "WhatsApp messages"
        SettingsPage.DNC -> "Do not call"
        SettingsPage.EXPORT -> "Export data"
        SettingsPage.REMOVE -> "Remove data from this phone"
        SettingsPage.BACKUP -> ""
    }
    // While a dialog is open, the error shows inside it (TextDialog and Confirm draw s.error), so
    // it isn't shown twice.
    val dialog = s.renaming != null || s.editing != null || s.deleting != null || s.unblocking != null
    // Each page starts at its top.
    key(s.page) { Page(header = {
        Row(Modifier.fillMaxWidth().background(Brand.card).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(up) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Text(title, style = MaterialTheme.typography.titleLarge)
        }
    }) {
        // A success message shows in a green banner above any page's content.
        s.saved?.let {
            Text(
                it, Modifier.fillMaxWidth().background(Brand.greenSoft, RoundedCornerShape(12.dp)).padding(14.dp),
                color = Brand.green, style = MaterialTheme.typography.titleSmall,
            )
        }
        if (!dialog) s.error?.let { ErrorText(it) }
        when (s.page) {
            SettingsPage.MAIN -> MainPage(s, a)
            SettingsPage.RESULTS -> ResultsPage(s, a)
            SettingsPage.TEMPLATES -> TemplatesPage(s, a)
            SettingsPage.DNC -> DncPage(s, a)
            SettingsPage.EXPORT -> ExportPage(export, a)
            SettingsPage.REMOVE -> RemovePage(remove, export, a)
            SettingsPage.BACKUP -> {}
        }
    } }
    // The dialogs sit outside the page's key block, over the page. Cancelling one passes null,
    // which the matching action takes as closing it.
    s.renaming?.let { r ->
        TextDialog("Rename result", r.label, "Label", "Save", s, { a.rename(null) }, a.saveRename)
    }
    s.editing?.let { t ->
        TextDialog(if (t.id == null) "New message" else "Edit message", t.text, "Message", "Save", s, { a.editTemplate(null) }, a.saveTemplate)
    }
    s.deleting?.let { t ->
        Confirm("Delete this message?", t.text, "Delete", s, { a.askDelete(null) }, a.deleteTemplate)
    }
    s.unblocking?.let { n ->
        Confirm("Unblock ${n.phone}?", "Its customers can be called again.", "Unblock", s, { a.askUnblock(null) }, a.unblock)
    }
}

@Composable
private fun MainPage(s: SettingsState, a: SettingsActions) {
    // calling is null until the view model has loaded the rules.
    val f = s.calling
    // Times typed that aren't one yet, by field; the rules can't be saved while one is there.
    val badTimes = remember { mutableStateMapOf<String, Boolean>() }
    Block("Calling rules") {
        // While loading, the card shows only this text and the rest of the block is skipped.
        if (f == null) return@Block Text("Loading…", color = Brand.muted)
        val number = KeyboardOptions(keyboardType = KeyboardType.Number)
        // Each edit copies the whole form with one field changed and hands it to editCalling.
        // Nothing is stored until Save calling rules.
        LabeledField("Try again after (minutes)", f.retry, { a.editCalling(f.copy(retry = it)) }, number, enabled = !s.busy)
        LabeledField("Most tries per customer", f.attempts, { a.editCalling(f.copy(attempts = it)) }, number, enabled = !s.busy)
        SwitchRow("Call only between set hours", f.hoursOn) { a.editCalling(f.copy(hoursOn = it)) }
        if (f.hoursOn) Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // TimeField reports a bad entry through the first lambda and only passes parseable
            // times to editCalling.
            TimeField("From", f.start, Modifier.weight(1f), { badTimes["from"] = it }) { a.editCalling(f.copy(start = it)) }
            TimeField("To", f.end, Modifier.weight(1f), { badTimes["to"] = it }) { a.editCalling(f.copy(end = it)) }
        }
        SwitchRow("Remove calls from the phone's call log", f.removeCallLog) { a.editCalling(f.copy(removeCallLog = it)) }
        // Save stays disabled while busy, or while set hours are on and either time field holds
        // text that isn't a time.
        PrimaryButton("Save calling rules", a.saveCalling, enabled = !s.busy && !(f.hoursOn && badTimes.values.any { it }))
    }
    Block("Your data") {
        Link("Call results") { a.open(SettingsPage.RESULTS) }
        Link("WhatsApp messages") { a.open(SettingsPage.TEMPLATES) }
        Link("Do not call (${s.dncCount})") { a.open(SettingsPage.DNC) }
        // Backup also goes through a.open, so the export result is cleared and any remove flow is
        // left as well.
        Link("Backup") { a.open(SettingsPage.BACKUP) }
        Link("Export data") { a.open(SettingsPage.EXPORT) }
        Link("Remove data from this phone") { a.open(SettingsPage.REMOVE) }
    }
    TextButton(a.signOut, Modifier.fillMaxWidth()) { Text("Sign out") }
}

@Composable
private fun ResultsPage(s: SettingsState, a: SettingsActions) {
    Text("Rename the results, choose which ones a call offers, and their order.", color = Brand.muted)
    // Until the results load, only the intro text shows.
    val results = s.results ?: return
    Block(null) {
        results.forEachIndexed { i, r ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({ a.rename(r) }, Modifier.weight(1f)) { Text(r.label, Modifier.fillMaxWidth()) }
                Switch(r.shown, { a.toggleShown(r) }, Modifier.semantics { contentDescription = "Show ${r.label}" }, enabled = !s.busy)
                // move's second argument is true for up. Up is off for the first row and down for
                // the last, so a move never goes past either end.
                IconButton({ a.move(r, true) }, enabled = i > 0 && !s.busy) { Icon(Icons.Filled.KeyboardArrowUp, "Move ${r.label} up") }
                IconButton({ a.move(r, false) }, enabled = i < results.lastIndex && !s.busy) {
                    Icon(Icons.Filled.KeyboardArrowDown, "Move ${r.label} down")
                }
            }
        }
    }
    Text("Tap a result to rename it. Switched off, a result isn't offered after a call.", color = Brand.muted2,
        style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun TemplatesPage(s: SettingsState, a: SettingsActions) {
    Text(
        "The default message opens in WhatsApp. {customer}, {agent}, {product} and {order_no} are filled in.",
        color = Brand.muted,
    )
    // A null list draws no cards, while the Add button below may still show.
    s.templates?.forEach { t ->
        Block(if (t.isDefault) "Default" else null) {
            Text(t.text)
            Row {
                // Editing passes the message's id. Adding passes a null id, which the dialog title
                // reads as "New message".
                TextButton({ a.editTemplate(TemplateEdit(t.id, t.text)) }) { Text("Edit") }
                TextButton({ a.askDelete(t) }) { Text("Delete") }
                // Only a message that isn't the default offers Make default.
                if (!t.isDefault) TextButton({ a.makeDefault(t) }, enabled = !s.busy) { Text("Make default") }
            }
        }
    }
    // A list not yet loaded counts as 0. Add hides once the count reaches SoloSetup.TEMPLATES_MAX.
    if ((s.templates?.size ?: 0) < SoloSetup.TEMPLATES_MAX) {
        OutlinedButton({ a.editTemplate(TemplateEdit(null, "")) }, Modifier.fillMaxWidth(), shape = btn) { Text("Add a message") }
    }
}

@Composable
private fun DncPage(s: SettingsState, a: SettingsActions) {
    // rememberSaveable keeps the typed number and note across configuration changes. They are
    // cleared only when addDnc runs the callback it gets.
    var phone by rememberSaveable { mutableStateOf("") }
    var note by rememberSaveable { mutableStateOf("") }
    Block("Add a number") {
        LabeledField("Mobile number", phone, { phone = it }, KeyboardOptions(keyboardType = KeyboardType.Phone), enabled = !s.busy)
        LabeledField("Note (optional)", note, { note = it }, enabled = !s.busy)
        // Add is enabled only for a non-blank number. The note may be empty.
        PrimaryButton("Add to Do not call", { a.addDnc(phone, note) { phone = ""; note = "" } }, enabled = phone.isNotBlank() && !s.busy)
    }
    Text("${s.dncCount} numbers are never called.", color = Brand.muted)
    LabeledField("Search numbers", s.dncQuery, a.dncSearch, KeyboardOptions(keyboardType = KeyboardType.Phone))
    s.dnc?.forEach { n ->
        Block(null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(n.phone, style = MaterialTheme.typography.titleMedium)
                    // A null note is dropped by listOfNotNull, so the line is the note, then " ·
                    // ", then the local added time, or the time alone when there is no note.
                    Text(listOfNotNull(n.note, local(Instant.ofEpochMilli(n.addedAt))).joinToString(" · "),
                        color = Brand.muted2, style = MaterialTheme.typography.bodySmall)
                }
                TextButton({ a.askUnblock(n) }) { Text("Unblock") }
            }
        }
    }
}

@Composable
private fun ExportPage(export: ExportState, a: SettingsActions) {
    Text(
        "One .zip file with your customers, calls, Do not call list and WhatsApp messages, as CSV files " +
            "that Excel or Google Sheets open.",
        color = Brand.muted,
    )
    ExportButtons(export, a)
}

@Composable
private fun ExportButtons(export: ExportState, a: SettingsActions) {
    // The progress text, done message and error come straight from ExportState, so whichever it
    // holds is shown.
    if (export.busy) Text("Making the file…", color = Brand.muted)
    export.done?.let { Text(it, color = Brand.green) }
    export.error?.let { ErrorText(it) }
    // Both export buttons stay disabled while an export is being made, so a second one can't start
    // over it.
    PrimaryButton("Save to a file…", a.exportSave, enabled = !export.busy)
    OutlinedButton(a.exportShare, Modifier.fillMaxWidth(), enabled = !export.busy, shape = btn) { Text("Share…") }
}

@Composable
private fun RemovePage(remove: RemoveState?, export: ExportState, a: SettingsActions) {
    // Until startRemove has filled the state, the page draws nothing.
    val r = remove ?: return
    // While counting, only this text shows, with no Cancel; the header arrow and system back still
    // leave.
    if (r.busy) return Text("Counting…", color = Brand.muted)
    r.error?.let { ErrorText(it) }
    // Without counts there is no step content and no Cancel, only the error if there is one.
    val c = r.counts ?: return
    // The flow moves forward through removeStep: COUNTS, then EXPORT_FIRST, then TYPE_WORD.
    when (r.step) {
        RemoveStep.COUNTS -> {
            Text(
                "This removes ${c.lists} lists, ${c.customers} customers and ${c.calls} calls from this phone. " +
                    "Your Solo account stays, and so do backups saved elsewhere.",
            )
            PrimaryButton("Continue", { a.removeStep(RemoveStep.EXPORT_FIRST) })
        }
        RemoveStep.EXPORT_FIRST -> {
            Text("Save a copy of your data first? Once removed, it can only come back from a backup.")
            // This uses the same buttons as the Export page and the same ExportState, which a.open
            // cleared on entry.
            ExportButtons(export, a)
            // Continue is offered whether or not a copy was saved.
            TextButton({ a.removeStep(RemoveStep.TYPE_WORD) }, Modifier.fillMaxWidth()) { Text("Continue") }
        }
        RemoveStep.TYPE_WORD -> {
            // The typed word lives only in this branch, so it starts empty each time TYPE_WORD is
            // entered again.
            var word by rememberSaveable { mutableStateOf("") }
            Text("Type ${SoloSetup.REMOVE_WORD} to remove the data from this phone.")
            LabeledField("Type ${SoloSetup.REMOVE_WORD}", word, { word = it })
            // The button only checks that the word isn't blank. The word goes to removeData
            // exactly as typed, and removeData decides whether it matches.
            PrimaryButton("Remove data", { a.removeData(word) }, enabled = word.isNotBlank())
        }
    }
    // Cancel is a.back, which ends the remove flow and leaves the page.
    TextButton(a.back, Modifier.fillMaxWidth()) { Text("Cancel") }
}

/** A card with an optional overline. */
@Composable
private fun Block(title: String?, content: @Composable ColumnScope.() -> Unit) {
    // Cards are full width with 16dp inside and 10dp between their items.
    AppCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            title?.let { Overline(it) }
            content()
        }
    }
}

@Composable
private fun Link(text: String, onClick: () -> Unit) {
    TextButton(onClick, Modifier.fillMaxWidth()) {
        Text(text, Modifier.weight(1f), color = Brand.navy)
        // The chevron at the end marks the row as leading to another page.
        App.ChevronRight(16)
    }
}

@Composable
private fun SwitchRow(text: String, on: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row handles the tap and takes the switch role. The Switch gets a null callback, so
    // it only shows the state and the tap isn't handled twice.
    Row(
        Modifier.fillMaxWidth().toggleable(on, onValueChange = onChange, role = Role.Switch),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, Modifier.weight(1f))
        Switch(on, null)
    }
}

/** A time typed as 09:00; [bad] hears whether the text is no time, [onTime] gets each good one. */
@Composable
private fun TimeField(label: String, time: LocalTime, modifier: Modifier, bad: (Boolean) -> Unit, onTime: (LocalTime) -> Unit) {
    // The text resets whenever a new time arrives. Example: typing "09:30:00" parses, editCalling
    // stores 09:30, and the field then shows "09:30".
    var text by remember(time) { mutableStateOf(time.toString()) }
    // wrong is worked out from the current text on each composition, for the error look. bad is
    // only called on edits, so a field that starts valid never reports.
    val wrong = runCatching { LocalTime.parse(text.trim()) }.isFailure
    OutlinedTextField(
        text,
        {
            text = it
            val t = runCatching { LocalTime.parse(it.trim()) }.getOrNull()
            bad(t == null)
            t?.let(onTime)
        },
        modifier, singleLine = true, label = { Text(label) }, isError = wrong,
        supportingText = if (wrong) ({ Text("Like 09:00") }) else null,
    )
}

@Composable
private fun TextDialog(
    title: String, start: String, label: String, ok: String, s: SettingsState,
    onCancel: () -> Unit, onSave: (String) -> Unit,
) {
    // The text starts from start each time the dialog enters composition, so reopening it after
    // Cancel drops the earlier typing.
    var text by remember { mutableStateOf(start) }
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { TextButton({ onSave(text) }, enabled = !s.busy) { Text(ok) } },
        dismissButton = { TextButton(onCancel) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(text, { text = it }, singleLine = true, label = { Text(label) })
                s.error?.let { ErrorText(it) }
            }
        },
    )
}

@Composable
private fun Confirm(title: String, text: String, ok: String, s: SettingsState, onCancel: () -> Unit, onOk: () -> Unit) {
    // Like TextDialog but with no input. Any error from the action shows under the message, and OK
    // is disabled while busy.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { TextButton(onOk, enabled = !s.busy) { Text(ok) } },
        dismissButton = { TextButton(onCancel) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text)
                s.error?.let { ErrorText(it) }
            }
        },
    )
}
