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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.SoloRecordsViewModel
import my.com.valvilin.mobile.SoloState
import my.com.valvilin.mobile.SoloViewModel

/** The Solo app: one screen per SoloState. */
@Composable
fun SoloApp(vm: SoloViewModel) {
    val state by vm.state.collectAsState()
    when (val s = state) {
        SoloState.Loading -> LoadingPage()
        is SoloState.SignIn -> SoloSignInScreen(s, vm::signIn, vm::change)
        is SoloState.SetPassword -> PasswordScreen(
            SOLO_PASSWORD_INTRO, s.busy, s.error, vm::setNewPassword, vm::signOut,
            ComposableSingletonsSoloScreensKt.`lambda$1689131204`,
        )
        is SoloState.TurnedOff -> SoloTurnedOffScreen(s, vm::checkAgain, vm::signOut)
        is SoloState.OtherAccount -> OtherAccountScreen(s, vm)
        is SoloState.Home -> if (s.fileReady && !s.restoring) SoloHub(s, vm) else {
            val update by vm.update.collectAsState()
            val ctx = LocalContext.current
            // The update is downloaded by the browser from the address the server gives.
            SoloHomeScreen(
                s, update, updateBusy = false,
                onUpdate = { update?.apkUrl?.let { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } } },
                onManageBackup = {},
                onCheck = vm::checkAgain,
            )
        }
    }
}

/** Another account's data is on this phone: its counts, saving or sharing a copy, back to sign in. */
@Composable
private fun OtherAccountScreen(s: SoloState.OtherAccount, vm: SoloViewModel) {
    val export by vm.export.collectAsState()
    val ctx = LocalContext.current
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { vm.exportTo(it) }
    Page {
        Brandmark("Solo")
        AppCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Another Solo account's data is on this phone", style = MaterialTheme.typography.titleMedium)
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
                PrimaryButton("Save a copy…", { save.launch(vm.exportName()) }, enabled = !export.busy)
                OutlinedButton(
                    {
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
        TextButton(vm::backToSignIn, Modifier.fillMaxWidth()) { Text("Back to sign in") }
    }
}

/** The tabbed hub once the phone's file is open. */
@Composable
private fun SoloHub(home: SoloState.Home, vm: SoloViewModel) {
    val records = viewModel<SoloRecordsViewModel>(key = "records-${Graph.soloRun}")
    var tab by rememberSaveable { mutableStateOf(SoloTab.HOME) }
    SoloFrame(tab, { tab = it }, showTabs = true) {
        when (tab) {
            // The calling screen and the lists come with their own issues.
            SoloTab.HOME -> Page { SoloLicenceLine(home, vm::checkAgain) }
            SoloTab.LISTS -> SoloComingScreen(tab)
            SoloTab.FOLLOW_UPS -> {
                LaunchedEffect(records) { records.refreshFollowUps() }
                val f by records.followUps.collectAsState()
                SoloFollowUpsScreen(f, null) {}
            }
            SoloTab.CALLS -> {
                LaunchedEffect(records) { records.showCalls() }
                val calls by records.calls.collectAsState()
                SoloCallsScreen(calls, records::showCalls, records::moreCalls) {}
            }
            SoloTab.REPORT -> {
                LaunchedEffect(records) { records.showReport() }
                val report by records.report.collectAsState()
                val saveCsv = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) {
                    records.saveCsv(it)
                }
                SoloReportScreen(report, records::showReport, records::quick) { saveCsv.launch(records.csvName()) }
            }
        }
    }
}
