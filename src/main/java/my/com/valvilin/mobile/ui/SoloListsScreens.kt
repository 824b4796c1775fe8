/*
 * The Solo Lists tab and what opens from it: the lists with their counts, one list's customers
 * with a search, the New / Rename / Delete dialog, the add-a-customer form; the Home tab's lines
 * (licence, update card, backup); and opening a WhatsApp chat for a WhatsAppRequest.
 */
package my.com.valvilin.mobile.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import my.com.valvilin.mobile.AddState
import my.com.valvilin.mobile.AppViewModel
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.ListDialog
import my.com.valvilin.mobile.ListsState
import my.com.valvilin.mobile.SoloState
import my.com.valvilin.mobile.backup.BackupLine
import my.com.valvilin.mobile.data.UpdateNeed
import my.com.valvilin.mobile.data.UpdateRule
import my.com.valvilin.mobile.data.VersionInfo
import my.com.valvilin.mobile.local.SoloList
import my.com.valvilin.mobile.rules.WhatsAppChoice

/** The Lists tab: the add form, else one open list, else all lists; the list dialog on top. */
@Composable
fun SoloListsScreen(s: ListsState, a: ListsActions) {
    val adding = s.adding
    val open = s.open
    when {
        adding != null -> AddCustomerPage(s, adding, a)
        s.importing != null -> ContactsImportPage(s, s.importing, a)
        open != null -> ListPage(open, s, a)
        else -> Page {
            Text("Lists", style = MaterialTheme.typography.headlineSmall)
            Notice(s.saved, s.error)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(a.newList, shape = btn) { Text("New list") }
                OutlinedButton(a.openAdd, shape = btn) { Text("Add a customer") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PillButton("Import contacts", a.openImport)
                PillButton("Import file", a.openFile)
            }
            val lists = s.lists
            when {
                lists == null -> CircularProgressIndicator()
                lists.isEmpty() -> Text("No lists yet. Make one, then add customers to it.", color = Brand.muted)
                else -> AppCard(Modifier.fillMaxWidth()) {
                    lists.forEachIndexed { i, l ->
                        if (i > 0) HorizontalDivider(color = Brand.divider)
                        Column(Modifier.fillMaxWidth().clickable { a.openList(l) }.padding(16.dp)) {
                            Text(l.name, style = MaterialTheme.typography.titleMedium)
                            Text("${l.total} customers · ${l.called} called · ${l.left} left", color = Brand.muted,
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
    s.dialog?.let { ListDialogView(it, a) }
}

/** A saved line in green, an error in red. */
@Composable
private fun Notice(saved: String?, error: String?) {
    saved?.let { Text(it, color = Brand.green, style = MaterialTheme.typography.titleSmall) }
    error?.let { ErrorText(it) }
}

/** One list: its customers (searchable), its imports, and Add / Rename / Delete. */
@Composable
private fun ListPage(open: SoloList, s: ListsState, a: ListsActions) {
    BackHandler(onBack = a.closeList)
    Page(header = { SearchHeader(open.name, "Back", a.closeList) }) {
        Notice(s.saved, s.error)
        if (a.callingListId() != open.id) PillButton("Call this list") { a.callList(open) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PillButton("Add a customer", a.openAdd)
            PillButton("Rename") { a.renameList(open) }
            PillButton("Delete") { a.deleteList(open) }
        }
        OutlinedTextField(
            s.query, a.search, Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("Search by name or number") },
        )
        val c = s.customers
        when {
            c == null -> CircularProgressIndicator()
            c.customers.isEmpty() -> Text(
                if (s.query.isBlank()) "No customers in this list yet." else "No customer matches.", color = Brand.muted,
            )
            else -> AppCard(Modifier.fillMaxWidth()) {
                c.customers.forEachIndexed { i, f ->
                    if (i > 0) HorizontalDivider(color = Brand.divider)
                    FoundRow(f, !s.busy) { a.openCustomer(f.id) }
                }
            }
        }
        if (c?.more == true) Text("More customers match: search to find one.", color = Brand.muted,
            style = MaterialTheme.typography.bodySmall)
        s.imports.forEach { Text(it, color = Brand.muted, style = MaterialTheme.typography.bodySmall) }
    }
}

/** New list, Rename (a name), or Delete (what it removes first). */
@Composable
private fun ListDialogView(d: ListDialog, a: ListsActions) {
    var name by remember(d::class) { mutableStateOf((d as? ListDialog.Rename)?.list?.name ?: "") }
    AlertDialog(
        onDismissRequest = a.closeDialog,
        title = {
            Text(when (d) {
                is ListDialog.New -> "New list"
                is ListDialog.Rename -> "Rename list"
                is ListDialog.Delete -> "Delete \"${d.list.name}\"?"
            })
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (d is ListDialog.Delete) Text(
                    "This removes its ${d.counts.customers} customers, with their notes, from this phone. " +
                        "Their ${d.counts.calls} calls stay in My calls and My report.",
                )
                else OutlinedTextField(name, { name = it }, singleLine = true, label = { Text("List name") })
                d.error?.let { ErrorText(it) }
            }
        },
        confirmButton = {
            TextButton({ a.confirmDialog(name) }, enabled = !d.busy) { Text(if (d is ListDialog.Delete) "Delete" else "Save") }
        },
        dismissButton = { TextButton(a.closeDialog, enabled = !d.busy) { Text("Cancel") } },
    )
}

/** Add a customer by hand: the list, name, mobile number, product and notes. */
@Composable
private fun AddCustomerPage(s: ListsState, add: AddState, a: ListsActions) {
    var name by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    var product by rememberSaveable { mutableStateOf("") }
    var notes by rememberSaveable { mutableStateOf("") }
    val clear = { name = ""; phone = ""; product = ""; notes = "" }
    BackHandler(onBack = a.closeAdd)
    Page(
        header = { SearchHeader("Add a customer", "Cancel", a.closeAdd) },
        footer = {
            add.error?.let { ErrorText(it) }
            PrimaryButton(if (add.busy) "Saving…" else "Save", { a.add(name, phone, product, notes, false) {} }, !add.busy)
            OutlinedButton({ a.add(name, phone, product, notes, true, clear) }, Modifier.fillMaxWidth(),
                enabled = !add.busy, shape = btn) { Text("Save and add another") }
        },
    ) {
        Notice(s.saved, null)
        Overline("List")
        s.lists.orEmpty().forEach { l ->
            Row(Modifier.fillMaxWidth().clickable { a.pickList(l.id) }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(add.listId == l.id, { a.pickList(l.id) })
                Text(l.name)
            }
        }
        TextButton(a.newListInForm) { Text("New list") }
        LabeledField("Name", name, { name = it })
        LabeledField("Mobile number", phone, { phone = it }, KeyboardOptions(keyboardType = KeyboardType.Phone))
        LabeledField("Product (optional)", product, { product = it })
        OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth(), label = { Text("Notes (optional)") }, minLines = 2)
    }
}

/**
 * The Home tab: the licence line, the update card (an optional one hides for today with Later),
 * what the caller adds (the calling card), and the backup line.
 */
@Composable
fun SoloHomeTab(
    home: SoloState.Home,
    update: VersionInfo?,
    updateHiddenToday: Boolean,
    onUpdate: () -> Unit,
    onUpdateLater: () -> Unit,
    onCheck: () -> Unit,
    backup: BackupLine?,
    onManageBackup: () -> Unit,
    calling: @Composable ColumnScope.() -> Unit = {},
) = Page {
    SoloLicenceLine(home, onCheck)
    val need = UpdateRule.need(Graph.versionCode, update)
    if (need == UpdateNeed.REQUIRED || (need == UpdateNeed.OPTIONAL && !updateHiddenToday)) {
        UpdateLine(update, false, onUpdate)
        if (need == UpdateNeed.OPTIONAL) TextButton(onUpdateLater) { Text("Later") }
    }
    calling()
    AppCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Overline("Backup")
            Text(backup?.text ?: "Your backup is up to date.", color = if (backup?.loud == true) Brand.amber else Brand.muted)
            PillButton("Manage backup", onManageBackup)
        }
    }
}

/**
 * Opens the chat of [r] in WhatsApp with its text filled in: the app the phone has (or the one
 * picked before), else the link as it is. Returns why it could not, or null.
 */
fun openWhatsApp(ctx: Context, r: AppViewModel.WhatsAppRequest): String? {
    val installed = listOf(WhatsAppChoice.CONSUMER, WhatsAppChoice.BUSINESS)
        .filter { runCatching { ctx.packageManager.getPackageInfo(it, 0) }.isSuccess }
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(WhatsAppChoice.link(r.phone, r.text)))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    (WhatsAppChoice.decide(installed, Graph.store.whatsappApp()) as? WhatsAppChoice.Decision.Open)
        ?.let { intent.setPackage(it.packageName) }
    return runCatching { ctx.startActivity(intent) }.exceptionOrNull()?.let { "WhatsApp can't be opened on this phone." }
}
