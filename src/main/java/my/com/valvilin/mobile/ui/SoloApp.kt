/*
 * The Solo app, drawn from SoloViewModel's SoloState: loading, sign in, set a new password, turned
 * off, another account's data on the phone, and home. Home shows the Solo home page until the
 * phone's file is open, then the tabbed hub. The hub's view models are made only once the file is
 * open, and are keyed by Graph.soloRun, so a new session, a removal or a restore gets fresh ones.
 */
package my.com.valvilin.mobile.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import my.com.valvilin.mobile.Form
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.SoloBackupViewModel
import my.com.valvilin.mobile.SoloListsViewModel
import my.com.valvilin.mobile.SoloCallViewModel
import my.com.valvilin.mobile.SoloRecordsViewModel
import my.com.valvilin.mobile.SoloState
import my.com.valvilin.mobile.SoloViewModel

/** The Solo app: one screen per SoloState. */
@Composable
fun SoloApp(vm: SoloViewModel) {
    // Each new SoloState from the view model recomposes this function and swaps the whole screen.
    // The smart-cast `s` gives each branch its own state type.
    val state by vm.state.collectAsState()
    when (val s = state) {
        SoloState.Loading -> LoadingPage()
        is SoloState.SignIn -> SoloSignInScreen(s, vm::signIn, vm::change)
        is SoloState.SetPassword -> PasswordScreen(
            SOLO_PASSWORD_INTRO, s.busy, s.error, vm::setNewPassword, vm::signOut,
            ComposableSingletonsSoloScreensKt.passwordLogOut,
        )
        is SoloState.TurnedOff -> SoloTurnedOffScreen(s, vm::checkAgain, vm::signOut)
        is SoloState.OtherAccount -> OtherAccountScreen(s, vm)
        is SoloState.Home -> if (s.fileReady && !s.restoring) SoloHub(s, vm) else {
            // This branch covers Home before the phone's file is open, and Home while a restore
            // runs. The hub is not composed here, so its run-keyed view models are not created
            // yet.
            val update by vm.update.collectAsState()
            // The context is captured for the update action. `runCatching` below swallows the
            // exception thrown when no app can open the update address.
            val ctx = LocalContext.current
            // This flag is saveable, so an open Backup page survives rotation and recreation.
            // While it is true the Backup page replaces the home screen, and its leave callback
            // sets it back to false.
            var backup by rememberSaveable { mutableStateOf(false) }
            // The update is downloaded by the browser from the address the server gives.
            if (backup) SoloBackupPage(vm, { backup = false }) else SoloHomeScreen(
                s, update, updateBusy = false,
                onUpdate = { update?.apkUrl?.let { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } } },
                onManageBackup = { backup = true },
                onCheck = vm::checkAgain,
            )
        }
    }
}

/** Another account's data is on this phone: its counts, saving or sharing a copy, back to sign in. */
@Composable
private fun OtherAccountScreen(s: SoloState.OtherAccount, vm: SoloViewModel) {
    // One export state drives this screen. `busy` disables both buttons, and `done` or `error`
    // shows a one-line result under the text.
    val export by vm.export.collectAsState()
    val ctx = LocalContext.current
    // The system save dialog creates a zip document. Its Uri goes to exportTo, and that Uri is
    // null when the dialog is cancelled.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { vm.exportTo(it) }
    Page {
        Brandmark("Solo")
        AppCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Another Solo account's data is on this phone", style = MaterialTheme.typography.titleMedium)
                // While counts is null the line reads "Counting…". Once filled, counts of 3, 40
                // and 120 read "3 lists, 40 customers, 120 calls."
                Text(
                    s.counts?.let { "${it.lists} lists, ${it.customers} customers, ${it.calls} calls." } ?: "Counting…",
                    color = Brand.muted,
                )
                Text(
                    "To use ${s.signIn} here, sign in with that account again, or save a copy of its data first.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                export.done?.let { Text(it, color = Brand.green) }
                export.error?.let { ErrorText(it) }
                // The name from exportName is only the suggested file name in the save dialog. The
                // chosen Uri comes back through the launcher above.
                PrimaryButton("Save a copy…", { save.launch(vm.exportName()) }, enabled = !export.busy)
                OutlinedButton(
                    {
                        // exportShare hands back a Uri for the copy. The send intent grants read
                        // permission on it, so the app picked in the chooser can open the zip.
                        vm.exportShare { uri ->
                            val send = Intent(Intent.ACTION_SEND).setType("application/zip")
                                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            ctx.startActivity(Intent.createChooser(send, null))
                        }
                    },
                    Modifier.fillMaxWidth(), enabled = !export.busy, shape = btn,
                ) { Text("Share a copy") }
            }
        }
        // This goes back to sign in without saving the other account's data.
        TextButton(vm::backToSignIn, Modifier.fillMaxWidth()) { Text("Back to sign in") }
    }
}

/** The tabbed hub once the phone's file is open; a customer's page opens over it. */
@Composable
private fun SoloHub(home: SoloState.Home, vm: SoloViewModel) {
    // Each key includes Graph.soloRun, so a new run value yields new instances under new keys
    // instead of the ones made for the previous run.
    val records = viewModel<SoloRecordsViewModel>(key = "records-${Graph.soloRun}")
    val lists = viewModel<SoloListsViewModel>(key = "lists-${Graph.soloRun}")
    val ls by lists.state.collectAsState()
    val changes by lists.changes.collectAsState()
    // `changes` is a counter from the lists view model. Each new value above zero makes records
    // reload everything, so follow-ups, calls and the report reflect list edits. The initial zero
    // skips the reload.
    LaunchedEffect(changes) { if (changes > 0) records.refreshAll() }
    val ctx = LocalContext.current
    val whatsapp by lists.whatsapp.collectAsState()
    // A pending WhatsApp request is opened once per distinct value. openWhatsApp's result is
    // reported back through whatsappDone.
    LaunchedEffect(whatsapp) { whatsapp?.let { lists.whatsappDone(openWhatsApp(ctx, it)) } }
    var tab by rememberSaveable { mutableStateOf(SoloTab.HOME) }
    val call = viewModel<SoloCallViewModel>(key = "call-${Graph.soloRun}")
    var settings by rememberSaveable { mutableStateOf(false) }
    // A file being imported (picked, or shared to the app) covers the hub.
    val files = rememberFileImport(lists) { tab = SoloTab.LISTS }
    // While a picked or shared file is being imported, show returns true and the early return
    // skips everything below, including the Backup, settings and customer pages.
    if (files.show(ls.lists.orEmpty())) return
    // The Backup page from Home: 1 as it is, 2 at a new passphrase after a restore by recovery code.
    var backupPage by rememberSaveable { mutableStateOf(0) }
    // The notice dialog is drawn over whatever follows. Choosing a new passphrase in it sets
    // backupPage to 2, which opens setup with afterRestore.
    SoloRestoredNotice(vm) { backupPage = 2 }
    // Returning the Unit result ends this composition here, so the Backup page replaces the hub
    // until its leave action resets backupPage to 0.
    if (backupPage > 0) return SoloBackupPage(vm, { backupPage = 0 }, afterRestore = backupPage == 2)
    // Settings receives call::settingsChanged and a lambda that draws the Backup page with the
    // settings page's own back action.
    if (settings) return SoloSettings(vm, { settings = false }, call::settingsChanged) { back -> SoloBackupPage(vm, back) }
    val page = ls.page
    // The customer page covers the tabs only when both the card and the request id are present.
    if (page?.card != null && page.requestId != null) {
        // After a call started from the customer page succeeds (why is null), calledFromPage runs
        // and the tab switches to Home, where the calling view sits. Otherwise the reason goes to
        // pageError.
        CustomerPage(page, page.card, page.requestId, lists::saveCustomer, lists::closeCustomer, "Customer",
            onCallNow = { id -> call.callCustomer(id) { why -> if (why == null) { lists.calledFromPage(); tab = SoloTab.HOME } else lists.pageError(why) } },
            onWhatsApp = lists::whatsapp)
        return
    }
    // The tab bar is hidden while a customer is being added or contacts are being imported.
    SoloFrame(tab, { tab = it }, showTabs = ls.adding == null && ls.importing == null) {
        when (tab) {
            SoloTab.HOME -> {
                // This uses the same key as SoloBackupPage, so this tab's backup line and the
                // Backup page share one SoloBackupViewModel per run.
                val backup = viewModel<SoloBackupViewModel>(key = "backup-${Graph.soloRun}")
                val b by backup.state.collectAsState()
                val update by vm.update.collectAsState()
                // `hidden` uses plain remember, not saveable, so after recreation it is read again
                // from updateHiddenToday. "Later" sets it at once, without waiting for that check.
                var hidden by remember { mutableStateOf(vm.updateHiddenToday()) }
                SoloHomeTab(
                    home, update, hidden,
                    onUpdate = { update?.apkUrl?.let { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } } },
                    onUpdateLater = { vm.updateLater(); hidden = true },
                    onCheck = vm::checkAgain,
                    backup = b.line,
                    onManageBackup = { backupPage = 1 },
                ) { SoloCalling(call, { settings = true }, { tab = SoloTab.LISTS }, { tab = SoloTab.FOLLOW_UPS }) }
            }
            // Calling one customer switches to Home only on success. Calling a list switches at
            // once. callingListId reads call.calling's current value each time it is asked,
            // without collecting it.
            SoloTab.LISTS -> SoloListsScreen(ls, ListsActions(
                openList = { lists.openList(it) }, closeList = { lists.closeList() }, search = lists::search,
                newList = { lists.newList() }, newListInForm = { lists.newList(Form.ADD) },
                renameList = { lists.renameList(it) }, deleteList = { lists.deleteList(it) },
                confirmDialog = lists::confirmDialog, closeDialog = lists::closeDialog,
                openAdd = lists::openAdd, closeAdd = { lists.closeAdd() }, pickList = { lists.pickList(it) },
                add = lists::add, openCustomer = { lists.openCustomer(it) },
                openImport = lists::openImport, closeImport = { lists.closeImport() }, contactsAllowed = lists::contactsAllowed,
                importPickList = { lists.importPickList(it) }, importSearch = { lists.importSearch(it) },
                importLabel = { lists.importLabel(it) }, toggleContact = { lists.toggleContact(it) },
                selectAllShown = { lists.selectAllShown(it) }, importSelected = lists::importSelected, openFile = files.openFile,
                callNow = { id -> call.callCustomer(id) { why -> if (why == null) tab = SoloTab.HOME else lists.pageError(why) } },
                callList = { call.callList(it.id); tab = SoloTab.HOME }, callingListId = { call.calling.value?.listId },
            ))
            SoloTab.FOLLOW_UPS -> {
                // The effect is keyed on records, so it runs each time this tab enters
                // composition. Leaving the tab and coming back refreshes follow-ups again.
                LaunchedEffect(records) { records.refreshFollowUps() }
                val f by records.followUps.collectAsState()
                SoloFollowUpsScreen(f, ls.saved) { lists.openCustomer(it) }
            }
            SoloTab.CALLS -> {
                // As with follow-ups, opening the Calls tab reloads its list each time.
                LaunchedEffect(records) { records.showCalls() }
                val calls by records.calls.collectAsState()
                SoloCallsScreen(calls, records::showCalls, records::moreCalls) { lists.openCustomer(it) }
            }
            SoloTab.REPORT -> {
                // The report is rebuilt each time the Report tab is opened.
                LaunchedEffect(records) { records.showReport() }
                val report by records.report.collectAsState()
                // The CSV save dialog's Uri, or null on cancel, goes to saveCsv. The suggested
                // name comes from csvName when the export button is pressed.
                val saveCsv = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) {
                    records.saveCsv(it)
                }
                SoloReportScreen(report, records::showReport, records::quick) { saveCsv.launch(records.csvName()) }
            }
        }
    }
}
