/*
 * The Team Home: a top bar with the menu, the update card (a required update blocks calling), the
 * calling card and "Needs your attention"; the search page and phone setup open in its place. The
 * calling card (clock, pause, the call phase, the result form and the calling dialogs) takes only
 * the AppViewModel, so the Solo home shows the same card on SoloCallViewModel. The fixed labels
 * come from ComposableSingletonsScreensKt.
 */
package my.com.valvilin.mobile.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.Instant
import my.com.valvilin.mobile.AppViewModel
import my.com.valvilin.mobile.CallPhase
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.UiState
import my.com.valvilin.mobile.calling.PhonePermissions
import my.com.valvilin.mobile.calling.Sim
import my.com.valvilin.mobile.data.PauseReason
import my.com.valvilin.mobile.data.UpdateNeed
import my.com.valvilin.mobile.data.UpdateRule
import my.com.valvilin.mobile.local.Outbox
import my.com.valvilin.mobile.rules.ClockInRule
import my.com.valvilin.mobile.rules.WhatsAppChoice

/**
 * Draws the Team home screen and the calling card shared with other homes, driven by AppViewModel
 * flows. HomeScreen gives the whole screen to the search page while a search is open, then to
 * phone setup while that is open, and otherwise stacks the top bar, the update card, the calling
 * card and the attention list. CallingCard reads vm.state again instead of taking the Home state,
 * returns nothing unless that state is Home, and draws the current CallPhase below the card,
 * followed by the pause, permission, SIM, call-log and WhatsApp dialogs. Each dialog opens when
 * its view-model flow holds a value and closes through a view-model call.
 */
private val labels = ComposableSingletonsScreensKt

/** The Team Home of [s]; search and phone setup take its place while open. */
@Composable
fun HomeScreen(vm: AppViewModel, s: UiState.Home) {
    // Both flows are collected before either is checked, so the search or setup page can take over
    // the screen on any recomposition.
    val search by vm.search.collectAsState()
    val setup by vm.setup.collectAsState()
    // An open search wins over setup and the home page: the early return keeps Page from being
    // composed at all.
    search?.let {
        SearchScreen(it, vm::findCustomer, vm::openCustomer, vm::saveCustomerCall, vm::closeCustomer, vm::closeSearch)
        return
    }
    // SetupPage returns Unit, so this draws the setup page and ends the function in one step.
    if (setup) return SetupPage(vm)
    Page(header = { TopBar(vm, s) }) {
        // UpdateCard returns true only while a required update applies, and then the calling card
        // is left out completely; an optional or hidden update still lets it through.
        if (!UpdateCard(vm)) CallingCard(vm)
        AttentionCard(vm)
    }
}

/** Company and agent, and the menu. */
@Composable
private fun TopBar(vm: AppViewModel, s: UiState.Home) {
    val ctx = LocalContext.current
    // Whether the menu is open is local UI state; every menu item closes it through MenuItem
    // before acting.
    var open by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().background(Brand.card)) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 8.dp, end = 4.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(s.session.company.name, style = MaterialTheme.typography.titleMedium)
                Text(s.session.agent.name, color = Brand.muted, style = MaterialTheme.typography.bodySmall)
            }
            Box {
                IconButton({ open = true }, content = labels.menuIcon)
                DropdownMenu(open, { open = false }) {
                    val close = { open = false }
                    MenuItem(labels.menuSearchCustomer, close, vm::openSearch)
                    MenuItem(labels.menuPhoneSetup, close, vm::openSetup)
                    // Appears only when the phone reports more than one SIM. It opens the same
                    // setup page as the Phone setup item.
                    if (Sim.all(ctx).size > 1) MenuItem(labels.menuSimForWorkCalls, close, vm::openSetup)
                    // Appears only when a WhatsApp app is stored. It passes null to
                    // chooseWhatsApp, the same call the setup page's reset button makes.
                    if (Graph.store.whatsappApp() != null) MenuItem(labels.askWhichWhatsApp, close) { vm.chooseWhatsApp(null) }
                    MenuItem(labels.menuSettings, close) { openAppSettings(ctx) }
                    MenuItem(labels.menuLogOut, close, vm::signOut)
                    HorizontalDivider()
                    // A disabled item with an empty click handler, so the version shows but cannot
                    // be picked.
                    DropdownMenuItem(labels.menuVersion, {}, enabled = false)
                }
            }
        }
        HorizontalDivider(color = Brand.border)
    }
}

@Composable
private fun MenuItem(text: @Composable () -> Unit, close: () -> Unit, action: () -> Unit) {
    // The menu is closed first and then the action runs, so an action that replaces the screen,
    // such as openSetup, does not leave the dropdown state open behind it.
    DropdownMenuItem(text, { close(); action() })
}

/**
 * The calling card of the Home state: the clock, Pause and Start calling, the call phase (offer
 * with its countdown, dialling, on the phone, the result form, waiting) and the dialogs calling
 * needs (pause reason, permissions, SIM, call log, WhatsApp). Nothing while not at Home.
 */
@Composable
fun CallingCard(vm: AppViewModel) {
    val state by vm.state.collectAsState()
    // Any state other than Home, such as Loading or Login, draws nothing. This is what lets
    // another home reuse the card by passing its own view model.
    val home = state as? UiState.Home ?: return
    val status = home.session.status
    val clock = home.session.clock
    // Remembered here rather than held in the view model, so the pause dialog lives only as long
    // as this composable.
    var pausing by remember { mutableStateOf(false) }
    AppCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Overline("Work day")
            if (!status.clockedIn) {
                Text("Not clocked in", style = MaterialTheme.typography.titleMedium)
                // The clock's permission and refusal text may both be null while clock is null.
                // ClockInRule combines them with busy into the button's enabled flag and an
                // optional reason line.
                val rule = ClockInRule.state(clock?.canClockIn, clock?.refusal, home.busy)
                PrimaryButton(if (home.busy) "Clocking in…" else "Clock in", vm::clockIn, enabled = rule.enabled)
                rule.reason?.let { Text(it, color = Brand.muted) }
            } else {
                // When since is null or is not ISO-8601, iso returns null, the suffix becomes
                // empty and the title reads just "Clocked in".
                val since = clock?.since?.let(::iso)?.let { " since " + local(it) } ?: ""
                Text("Clocked in$since", style = MaterialTheme.typography.titleMedium)
                Text(if (status.paused) "Paused" else "Calling", color = if (status.paused) Brand.amber else Brand.green)
                // Start calling shows while paused, or while clocked in with no call under way.
                // During an offer, dial, call or result it is hidden.
                if (status.paused || home.phase == CallPhase.Idle) {
                    Button(vm::start, Modifier.fillMaxWidth(), enabled = !home.busy, shape = btn, content = labels.startCalling)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Pause only opens the reason dialog. The actual vm.pause call happens in
                    // PauseDialog's confirm.
                    if (!status.paused) OutlinedButton({ pausing = true }, enabled = !home.busy, content = labels.callingPause)
                    TextButton(vm::clockOut, enabled = !home.busy) { Text("Clock out") }
                }
            }
        }
    }
    // The message, the phase and the dialogs are drawn after the card, as siblings in the caller's
    // column, not inside it.
    home.message?.let { ErrorText(it) }
    Phase(vm, home.phase)
    // Both outcomes reset pausing first, so the dialog is gone on the next frame whatever vm.pause
    // does.
    if (pausing) PauseDialog(home.session.pauseReasons, { r, note -> pausing = false; vm.pause(r, note) }) { pausing = false }
    CallDialogs(vm, home.session.settings.removeCallLog)
}

@Composable
private fun Phase(vm: AppViewModel, p: CallPhase) {
    when (p) {
        CallPhase.Idle -> Unit
        CallPhase.Loading -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        is CallPhase.Waiting -> AppCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(p.text, style = MaterialTheme.typography.titleMedium)
                OutlinedButton(vm::checkAgain, content = labels.checkAgainNow)
            }
        }
        is CallPhase.Offer -> {
            LeadCard(p.lead, "Next customer")
            // A null secondsLeft hides the countdown line, while Call now stays available.
            p.secondsLeft?.let { Text("Calling in $it s", color = Brand.muted) }
            PrimaryButton("Call now", vm::callNow)
        }
        is CallPhase.Dialling -> {
            LeadCard(p.lead, "Calling…")
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }
        is CallPhase.OnCall -> {
            LeadCard(p.lead, "On the phone")
            AppCard(Modifier.fillMaxWidth(), content = labels.onThePhoneCard)
        }
        is CallPhase.Result -> ResultCard(vm, p)
    }
}

/** The call's result: the customer, the talk time, the result form and Save. */
@Composable
fun ResultCard(vm: AppViewModel, p: CallPhase.Result) {
    // A null talkSeconds gives no suffix, and 0 gives "No talk". For example, 125 gives 125/60 = 2
    // and 125%60 = 5, so "Talk time 2:05".
    val talk = p.talkSeconds?.let { if (it == 0) "No talk" else "Talk time %d:%02d".format(it / 60, it % 60) }
    LeadCard(p.lead, "Call ended" + (talk?.let { " · $it" } ?: ""))
    val form = rememberResultForm(p)
    ResultForm(p, form, "Result", "Notes")
    p.error?.let { ErrorText(it) }
    PrimaryButton(if (p.saving) "Saving…" else "Save result", {
        // The status sent with the result is looked up from the chosen code. It is null when the
        // code matches none of the lead's results or that result has no status.
        val status = p.lead.results.firstOrNull { it.code == form.code }?.status
        vm.saveResult(form.code, status, form.notes, form.callbackAt, form.fieldValues)
    }, enabled = !p.saving)
}

/** "Pause: why?": the company's reasons, and a note where the reason needs one. */
@Composable
private fun PauseDialog(reasons: List<PauseReason>, onPause: (PauseReason, String?) -> Unit, onCancel: () -> Unit) {
    var picked by remember { mutableStateOf<PauseReason?>(null) }
    var note by remember { mutableStateOf("") }
    // Snapshot of the picked reason, so the radio states, the enabled check and the confirm all
    // see the same value.
    val r = picked
    AlertDialog(
        onDismissRequest = onCancel,
        title = labels.pauseDialogTitle,
        text = {
            Column {
                reasons.forEach { x ->
                    Row(Modifier.fillMaxWidth().clickable { picked = x }, verticalAlignment = Alignment.CenterVertically) {
                        // The row and its radio both set the pick, so a tap anywhere on the row
                        // selects the reason.
                        RadioButton(r == x, { picked = x })
                        Text(x.label)
                    }
                }
                OutlinedTextField(note, { note = it }, Modifier.fillMaxWidth(), label = labels.pauseNoteLabel)
            }
        },
        confirmButton = {
            TextButton(
                { if (r != null) onPause(r, note.takeIf { it.isNotBlank() }) },
                enabled = r != null && (!r.needsNote || note.isNotBlank()), content = labels.pauseDialogConfirm,
            )
        },
        dismissButton = { TextButton(onCancel, content = labels.pauseDialogCancel) },
    )
}

/** The dialogs of a call: permissions, the SIM, the call-log notice and the WhatsApp chat. */
@Composable
private fun CallDialogs(vm: AppViewModel, removeCallLog: Boolean) {
    val ctx = LocalContext.current
    val missing by vm.missing.collectAsState()
    val sims by vm.simAsk.collectAsState()
    val logNotice by vm.logNotice.collectAsState()
    // The result callback ignores which permissions were granted and only reports that the request
    // finished.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { vm.permissionsAsked() }
    // The dialog shows while the view model reports missing permissions, and dismissing it counts
    // as asked.
    if (missing.isNotEmpty()) AlertDialog(
        onDismissRequest = vm::permissionsAsked,
        title = labels.permissionTitle,
        text = { Text("Calls need the Phone permission. Allow it, or open the app's settings and allow it there.") },
        confirmButton = {
            TextButton({ ask.launch(PhonePermissions.missingAny(ctx, removeCallLog).toTypedArray()) }, content = labels.permissionOk)
        },
        dismissButton = {
            TextButton({ openAppSettings(ctx); vm.permissionsAsked() }, content = labels.openSettings)
        },
    )
    // A non-null SIM list opens the picker. Cancelling or dismissing passes null to simPicked, and
    // a tap on a SIM passes that SIM.
    sims?.let { list ->
        AlertDialog(
            onDismissRequest = { vm.simPicked(null) },
            title = labels.simAskTitle,
            text = { Column { list.forEach { sim -> TextButton({ vm.simPicked(sim) }) { Text(sim.label) } } } },
            confirmButton = labels.simAskEmptyConfirm,
            dismissButton = { TextButton({ vm.simPicked(null) }, content = labels.simAskCancel) },
        )
    }
    // Tapping OK and dismissing both call logNoticeSeen.
    if (logNotice) AlertDialog(
        onDismissRequest = vm::logNoticeSeen,
        title = labels.callLogNoticeTitle,
        text = labels.callLogNoticeText,
        confirmButton = { TextButton(vm::logNoticeSeen, content = labels.callLogNoticeOk) },
    )
    // Always composed; WhatsAppStep itself draws nothing while no request is pending.
    WhatsAppStep(vm)
}

/** Opens the chat of a WhatsApp request: in the one WhatsApp, the chosen one, or as asked. */
@Composable
private fun WhatsAppStep(vm: AppViewModel) {
    val ctx = LocalContext.current
    val request by vm.whatsapp.collectAsState()
    val r = request ?: return
    // The decision is remembered per request, so the installed-package check and the stored choice
    // are read once per request and not on every recomposition.
    when (val d = remember(r) { WhatsAppChoice.decide(installedWhatsApps(ctx), Graph.store.whatsappApp()) }) {
        is WhatsAppChoice.Decision.Open -> LaunchedEffect(r) { vm.whatsappDone(openChat(ctx, d.packageName, r)) }
        WhatsAppChoice.Decision.NotInstalled -> LaunchedEffect(r) { vm.whatsappDone("WhatsApp isn't installed on this phone.") }
        is WhatsAppChoice.Decision.Ask -> AlertDialog(
            onDismissRequest = { vm.whatsappDone(null) },
            title = labels.whatsAppAskTitle,
            text = {
                Column {
                    d.packages.forEach { p ->
                        TextButton({
                            // The picked app is stored before the chat opens, so the next request
                            // can skip this dialog.
                            vm.chooseWhatsApp(p)
                            vm.whatsappDone(openChat(ctx, p, r))
                        }) { Text(WhatsAppChoice.label(p)) }
                    }
                }
            },
            confirmButton = labels.whatsAppAskEmptyConfirm,
            dismissButton = { TextButton({ vm.whatsappDone(null) }, content = labels.whatsAppAskCancel) },
        )
    }
}

/**
 * getPackageInfo throws when the package is not installed, and runCatching turns that into a
 * filtered-out entry. The result keeps the consumer-then-business order, with 0, 1 or 2 entries.
 */
private fun installedWhatsApps(ctx: Context) = listOf(WhatsAppChoice.CONSUMER, WhatsAppChoice.BUSINESS)
    .filter { runCatching { ctx.packageManager.getPackageInfo(it, 0) }.isSuccess }

/** Opens the chat link in [pkg]; the problem, or null when it opened. */
private fun openChat(ctx: Context, pkg: String, r: AppViewModel.WhatsAppRequest): String? = runCatching {
    // Any failure to start the activity, including no app able to handle the link, becomes the
    // fixed message; success gives null.
    ctx.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(WhatsAppChoice.link(r.phone, r.text))).setPackage(pkg)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}.exceptionOrNull()?.let { "WhatsApp could not be opened." }

/**
 * Failures to open the settings screen are swallowed without telling the user.
 */
private fun openAppSettings(ctx: Context) {
    runCatching {
        ctx.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/** "Needs your attention": results the server refused, or that waited too long to be sent. */
@Composable
private fun AttentionCard(vm: AppViewModel) {
    val items by vm.queue.collectAsState()
    // An empty queue draws no card at all, not even the title.
    if (items.isEmpty()) return
    AppCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            labels.needsAttentionTitle()
            items.forEach { item ->
                val p = vm.payloadOf(item)
                HorizontalDivider(color = Brand.divider)
                // payloadOf may return null, or a payload missing either part. The parts present
                // are joined with " · ", and with neither the line reads "A call".
                Text(listOfNotNull(p?.customer, p?.resultLabel).joinToString(" · ").ifEmpty { "A call" }, style = MaterialTheme.typography.titleSmall)
                // Items in the ATTENTION state show the server's error, or a fixed text when it is
                // null. Any other state shows how long the item has waited, from createdAt in
                // epoch milliseconds.
                if (item.state == Outbox.ATTENTION) ErrorText(item.lastError ?: "The server refused it.")
                else Text("Not sent since " + local(Instant.ofEpochMilli(item.createdAt)), color = Brand.muted)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton({ vm.retryItem(item.id) }, content = labels.tryAgain)
                    // Entering the result again is offered only for items of kind SAVE_RESULT. Try
                    // again is offered for every item.
                    if (item.kind == Outbox.SAVE_RESULT) TextButton({ vm.enterAgain(item.id) }, content = labels.enterResultAgain)
                }
            }
        }
    }
}

/**
 * The update card: an optional update with Download and "Later (ask again tomorrow)", or a
 * required one that blocks calling; true while it blocks.
 */
@Composable
private fun UpdateCard(vm: AppViewModel): Boolean {
    val ctx = LocalContext.current
    val info by vm.update.collectAsState()
    // Read from the view model once, when the card first enters composition. After that, Later
    // sets it locally.
    var hidden by remember { mutableStateOf(vm.updateHiddenToday()) }
    val need = UpdateRule.need(Graph.versionCode, info)
    // need is computed even for null info. With no info the card shows nothing and never blocks.
    val v = info ?: return false
    // A hidden flag only silences an optional update; a required one shows and blocks whatever was
    // chosen today.
    if (need == UpdateNeed.NONE || (need == UpdateNeed.OPTIONAL && hidden)) return false
    // Does nothing without an apkUrl, and a failure to open the link is ignored.
    val download = { v.apkUrl?.let { runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } } }
    AppCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (need == UpdateNeed.REQUIRED) {
                Text("Update needed", style = MaterialTheme.typography.titleMedium)
                Text("This version can't make calls any more. Install version ${v.versionName} to go on.", color = Brand.muted)
                Button({ download() }, Modifier.fillMaxWidth(), shape = btn, content = labels.downloadUpdate)
                TextButton(vm::checkUpdateAgain, content = labels.updatedCheckAgain)
            } else {
                Text("Version ${v.versionName} is ready", style = MaterialTheme.typography.titleMedium)
                v.notes?.let { Text(it, color = Brand.muted) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({ download() }, shape = btn, content = labels.download)
                    // Hides the card at once, without waiting for the view model to report the
                    // choice back.
                    TextButton({ vm.updateLater(); hidden = true }, content = labels.laterAskTomorrow)
                }
            }
        }
    }
    // Reaching here means the card was drawn. It blocks calling only in the REQUIRED branch.
    return need == UpdateNeed.REQUIRED
}

/** Phone setup: the SIM for work calls, the WhatsApp to open chats in, the phone maker's step. */
@Composable
private fun SetupPage(vm: AppViewModel) {
    val ctx = LocalContext.current
    // Back closes setup the same way as the header's Close, both passing false.
    BackHandler { vm.closeSetup(false) }
    // The SIM list and the installed WhatsApp apps are read once per visit to the page, so a
    // change made while it is open shows only after reopening.
    val sims = remember { Sim.all(ctx) }
    val apps = remember { installedWhatsApps(ctx) }
    // Local copies of the stored choices, updated together with the view-model call so the radios
    // move on tap.
    var slot by remember { mutableStateOf(Graph.store.simSlot()) }
    var app by remember { mutableStateOf(Graph.store.whatsappApp()) }
    Page(header = { SearchHeader("Phone setup", "Close") { vm.closeSetup(false) } }) {
        AppCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp)) {
                labels.setupSimTitle()
                // A null slot means the SIM is asked for each time.
                Choice("Ask each time", slot == null) { vm.chooseSim(null); slot = null }
                sims.forEach { s -> Choice(s.label, slot == s.slot) { vm.chooseSim(s.slot); slot = s.slot } }
            }
        }
        AppCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp)) {
                Text("WhatsApp for chats")
                if (apps.isEmpty()) Text("WhatsApp isn't installed on this phone.", color = Brand.muted)
                apps.forEach { p -> Choice(WhatsAppChoice.label(p), app == p) { vm.chooseWhatsApp(p); app = p } }
                // Shown only after an app is chosen. It resets the choice to null, both in the
                // view model and locally.
                if (app != null) TextButton({ vm.chooseWhatsApp(null); app = null }) { labels.askWhichWhatsApp() }
            }
        }
        AppCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Let the app run in the background")
                Text("Some phones stop apps they think are idle. In the app's settings, allow it to run in the background.", color = Brand.muted)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton({ openAppSettings(ctx) }, content = labels.openSettings)
                    // Sends true to the view model; this page does not close itself here.
                    Button({ vm.setupMakerDone(true) }, shape = btn, content = labels.makerStepDone)
                }
            }
        }
    }
}

@Composable
private fun Choice(text: String, selected: Boolean, onPick: () -> Unit) {
    // The row and the radio both call onPick, so a tap anywhere on the line picks it.
    Row(Modifier.fillMaxWidth().clickable(onClick = onPick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, onPick)
        Text(text)
    }
}
