/*
 * The Backup pages of Solo, drawn from SoloBackupViewModel's BackupState: the main page (set up,
 * save to a file, Google Drive, restore, the file for a Team account), setting up with a
 * passphrase, the recovery code, a new code, a new passphrase, restoring, and the upgrade file.
 * SoloBackupPage is the host: it runs the file pickers, Google's consent screen and the share
 * sheet, and hands an unlocked restore to SoloViewModel. SoloRestoredNotice tells how a restore
 * went.
 */
package my.com.valvilin.mobile.ui

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import my.com.valvilin.mobile.BackupScreen
import my.com.valvilin.mobile.BackupState
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.SoloBackupViewModel
import my.com.valvilin.mobile.SoloViewModel
import my.com.valvilin.mobile.backup.BackupNames
import my.com.valvilin.mobile.backup.DriveLink

/**
 * The Backup pages for the open Solo file; [onLeave] goes back to where they were opened from.
 * [afterRestore] opens them at setting up a new passphrase (after a restore by recovery code).
 */
@Composable
fun SoloBackupPage(vm: SoloViewModel, onLeave: () -> Unit, afterRestore: Boolean = false) {
    // The key matches the hub's Home tab, so both read one SoloBackupViewModel per Graph.soloRun.
    // A new run gets fresh backup state.
    val b = viewModel<SoloBackupViewModel>(key = "backup-${Graph.soloRun}")
    val s by b.state.collectAsState()
    val ctx = LocalContext.current
    val saveTo = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(BackupNames.MIME)) { b.saveTo(it) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { b.picked(it) }
    val upgradeSave = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(BackupNames.MIME)) { b.upgradeSaveTo(it) }
    // Google's consent screen returns through this launcher. Only the result's data Intent, which
    // may be null, is passed to googleAnswer.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { b.googleAnswer(it.data) }
    val ask by b.googleAsk.collectAsState()
    val out by b.upgradeOut.collectAsState()
    // The effect is keyed on b, so when opened after a recovery-code restore, setup with
    // afterRestore opens once per view model instance rather than on every recomposition.
    LaunchedEffect(b) { if (afterRestore) b.open(BackupScreen.SETUP, afterRestore = true) }
    LaunchedEffect(ask) {
        // The view model is told the request was taken before the consent screen launches. The
        // effect is keyed on ask, so each new request value launches once.
        ask?.let { b.googleAsked(); consent.launch(IntentSenderRequest.Builder(it).build()) }
    }
    LaunchedEffect(out) {
        // `out` holds a finished upgrade file. Null means there is nothing to hand over.
        val o = out ?: return@LaunchedEffect
        if (o.share) {
            // The authority is the package name plus ".exports". A FileProvider declared under
            // that authority must cover the file's directory, or getUriForFile throws.
            val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".exports", o.file)
            val send = Intent(Intent.ACTION_SEND).setType(BackupNames.MIME)
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK is added to the chooser so the share sheet can start from this context.
            ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            b.upgradeTaken(true)
        } else {
            // For saving, the view model is told the file was taken before the save dialog opens.
            // The dialog's Uri later reaches upgradeSaveTo.
            b.upgradeTaken(false)
            upgradeSave.launch(o.name)
        }
    }
    // The actions map page buttons to the view model. `restore` takes the unlocked backup, and
    // when there is one it leaves the Backup pages first, then hands it to
    // SoloViewModel.restoreBackup.
    val a = BackupActions(
        leave = onLeave,
        back = b::back,
        open = { b.open(it) },
        setUp = b::setUp,
        codeSaved = b::codeSaved,
        newCode = b::newCode,
        changePassphrase = b::changePassphrase,
        saveTo = { saveTo.launch(b.fileName()) },
        pickFile = { pick.launch(arrayOf("*/*")) },
        useCode = b::useCode,
        unlock = b::unlock,
        restore = { b.takeRestore()?.let { onLeave(); vm.restoreBackup(it) } },
        driveConnect = b::driveConnect,
        driveBackUpNow = b::driveBackUpNow,
        driveMobileData = b::driveMobileData,
        driveDisconnect = b::driveDisconnect,
        driveFind = b::driveFind,
        drivePick = b::drivePick,
        pickAgain = b::pickAgain,
        upgrade = b::upgradeMake,
    )
    SoloBackupScreens(s, a)
}

/** One Backup page by [BackupState.screen]. */
@Composable
fun SoloBackupScreens(s: BackupState, a: BackupActions) {
    // On the main page, back leaves the Backup pages. On every other page it steps back inside
    // them. The system back key and the header arrow share this action.
    val up = if (s.screen == BackupScreen.MAIN) a.leave else a.back
    BackHandler(onBack = up)
    val title = when (s.screen) {
        BackupScreen.MAIN -> "Backup"
        BackupScreen.SETUP -> "Set up backups"
        // The recovery-code page takes its title from state, so the view model picks the wording.
        BackupScreen.CODE -> s.codeTitle
        BackupScreen.NEW_CODE -> "New recovery code"
        BackupScreen.CHANGE -> "Change passphrase"
        BackupScreen.RESTORE -> "Restore a backup"
        BackupScreen.UPGRADE -> "File for a Team account"
    }
    Page(header = {
        Row(Modifier.fillMaxWidth().background(Brand.card).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            if (s.screen != BackupScreen.CODE) IconButton(up) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Text(title, Modifier.padding(start = 12.dp), style = MaterialTheme.typography.titleLarge)
        }
    }) {
        s.done?.let {
            Text(
                it, Modifier.fillMaxWidth().background(Brand.greenSoft, RoundedCornerShape(12.dp)).padding(14.dp),
                color = Brand.green, style = MaterialTheme.typography.titleSmall,
            )
        }
        // While busy holds a message, it shows with an indeterminate bar.
        s.busy?.let {
            Text(it, color = Brand.muted)
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        s.error?.let { ErrorText(it) }
        // Every input and button below is disabled while a busy message is set.
        val idle = s.busy == null
        when (s.screen) {
            BackupScreen.MAIN -> MainBackupPage(s, a, idle)
            BackupScreen.SETUP -> Card {
                // This line appears only when setup was opened after a restore by recovery code.
                if (s.afterRestore) Text("Your backup was opened with the recovery code. Choose a new passphrase for your next backups.")
                Text("Your backups are locked with a passphrase of at least 10 characters. Nobody can open them without it, not even us.")
                TwoPassphrases("Set up backups", idle) { p, again -> a.setUp(p, again) }
            }
            BackupScreen.CODE -> Card {
                Text("If you forget your passphrase, this code opens your backups. Write it down and keep it safe: it is shown only now.")
                Text(
                    s.code.orEmpty(), Modifier.fillMaxWidth().background(Brand.blueSoft, RoundedCornerShape(12.dp)).padding(14.dp),
                    style = MaterialTheme.typography.titleMedium, fontFamily = FontFamily.Monospace,
                )
                PrimaryButton("I saved the code", a.codeSaved, enabled = idle)
            }
            BackupScreen.NEW_CODE -> Card {
                Text("A new recovery code replaces the one you have. Type your backup passphrase.")
                // This saveable field belongs to the new-code page alone. The typed passphrase
                // goes unchanged to newCode.
                var p by rememberSaveable { mutableStateOf("") }
                LabeledField("Backup passphrase", p, { p = it }, isPassword = true, enabled = idle)
                PrimaryButton("Make a new code", { a.newCode(p) }, enabled = idle)
            }
            BackupScreen.CHANGE -> Card {
                var byCode by rememberSaveable { mutableStateOf(false) }
                var secret by rememberSaveable { mutableStateOf("") }
                // Flipping the switch clears the typed secret, so a passphrase is never sent as a
                // recovery code. The code field is not masked, while the passphrase field is.
                SwitchLine("I forgot it: use my recovery code", byCode) { byCode = it; secret = "" }
                LabeledField(if (byCode) "Recovery code" else "Backup passphrase now in use", secret, { secret = it }, isPassword = !byCode, enabled = idle)
                // changePassphrase receives whether the old secret is a code, that secret, and
                // both new entries.
                TwoPassphrases("Change passphrase", idle) { p, again -> a.changePassphrase(byCode, secret, p, again) }
            }
            BackupScreen.RESTORE -> RestorePage(s, a, idle)
            BackupScreen.UPGRADE -> Card {
                Overline("What goes in the file")
                ComposableSingletonsSoloBackupScreensKt.sectionText(this)
                Text("Lock the file with a passphrase of at least 10 characters; your Team account asks for it.")
                var p by rememberSaveable { mutableStateOf("") }
                var again by rememberSaveable { mutableStateOf("") }
                LabeledField("Passphrase", p, { p = it }, isPassword = true, enabled = idle)
                LabeledField("Passphrase again", again, { again = it }, isPassword = true, enabled = idle)
                // The last argument chooses save (false) or share (true). The finished file comes
                // back through upgradeOut to the effect in SoloBackupPage.
                PrimaryButton("Save the file to…", { a.upgrade(p, again, false) }, enabled = idle)
                OutlinedButton({ a.upgrade(p, again, true) }, Modifier.fillMaxWidth(), enabled = idle, shape = btn,
                    content = ComposableSingletonsSoloBackupScreensKt.share)
            }
        }
    }
}

@Composable
private fun MainBackupPage(s: BackupState, a: BackupActions, idle: Boolean) {
    Card {
        Overline("Your backups")
        // A loud status line is drawn in amber, and any other line in muted grey.
        s.line?.let { Text(it.text, color = if (it.loud) Brand.amber else Brand.muted) }
        if (s.lastText.isNotEmpty()) Text(s.lastText, color = Brand.muted2, style = MaterialTheme.typography.bodySmall)
        // Before setup, only the setup button shows. Once backups are set up, it becomes save to a
        // file.
        if (!s.setUp) PrimaryButton("Set up backups", { a.open(BackupScreen.SETUP) }, enabled = idle)
        else OutlinedButton(a.saveTo, Modifier.fillMaxWidth(), enabled = idle, shape = btn,
            content = ComposableSingletonsSoloBackupScreensKt.saveBackupTo)
    }
    // The Drive card appears only when backups are set up and Drive is available.
    if (s.setUp && s.drive.available) Card {
        Overline("Google Drive")
        when (s.drive.link) {
            DriveLink.OFF -> {
                Text("Back up to your Google Drive every day.")
                PrimaryButton("Connect Google Drive", a.driveConnect, enabled = idle)
            }
            DriveLink.PAUSED -> PrimaryButton("Connect Google Drive again", a.driveConnect, enabled = idle)
            DriveLink.ON -> PrimaryButton("Back up to Google Drive now", a.driveBackUpNow, enabled = idle)
        }
        // The mobile-data switch and disconnect show for PAUSED and ON, but not for OFF.
        if (s.drive.link != DriveLink.OFF) {
            SwitchLine("Back up on mobile data too", s.drive.mobileData, a.driveMobileData)
            TextButton(a.driveDisconnect, enabled = idle, content = ComposableSingletonsSoloBackupScreensKt.disconnectGoogleDrive)
        }
    }
    Card {
        Overline("Restore")
        Text("Put a backup back on this phone. It replaces the Solo data on this phone now.")
        OutlinedButton({ a.open(BackupScreen.RESTORE) }, Modifier.fillMaxWidth(), enabled = idle, shape = btn,
            content = ComposableSingletonsSoloBackupScreensKt.restoreBackup)
    }
    // New-code and change-passphrase appear only when a passphrase exists, that is, after setup.
    if (s.setUp) Card {
        Overline("Passphrase")
        TextButton({ a.open(BackupScreen.NEW_CODE) }, enabled = idle) { Text("Make a new recovery code") }
        TextButton({ a.open(BackupScreen.CHANGE) }, enabled = idle) { Text("Change the passphrase") }
    }
    Card {
        Overline("Moving to a Team account")
        Text("Make a file of your Solo data that your company's Team account can read.")
        TextButton({ a.open(BackupScreen.UPGRADE) }, enabled = idle) { Text("Make the file") }
    }
}

@Composable
private fun RestorePage(s: BackupState, a: BackupActions, idle: Boolean) {
    val r = s.restore
    val header = r.header
    // With no header read yet, the page offers a file or Drive. Once a backup is picked, its
    // details and the unlock step replace that card.
    if (header == null) Card {
        Text("Choose a backup of this Solo account.")
        Button(a.pickFile, Modifier.fillMaxWidth().height(52.dp), enabled = idle, shape = btn,
            content = ComposableSingletonsSoloBackupScreensKt.chooseBackupFile)
        if (s.drive.available) OutlinedButton(a.driveFind, Modifier.fillMaxWidth(), enabled = idle, shape = btn) {
            Text("Find my backups in Google Drive")
        }
    } else Card {
        Overline("The backup")
        Text(r.headerText, style = MaterialTheme.typography.titleMedium)
        r.phone?.let {
            // This line shows only when the phone's current counts are known. For example, 1
            // customer and 3 lists are shown as BackupNames.count renders them.
            Text("On this phone now: ${BackupNames.count(it.customers, "customer")}, ${BackupNames.count(it.lists, "list")}. They are replaced.", color = Brand.muted)
        }
        if (!r.opened) {
            // The typed secret is keyed on the backup's createdAt, so picking a different backup
            // starts with an empty field.
            var secret by rememberSaveable(header.createdAt) { mutableStateOf("") }
            // Switching between code and passphrase clears the secret before useCode records the
            // choice.
            SwitchLine("Use my recovery code", r.byCode) { secret = ""; a.useCode(it) }
            LabeledField(if (r.byCode) "Recovery code" else "Backup passphrase", secret, { secret = it }, isPassword = !r.byCode, enabled = idle)
            PrimaryButton("Unlock", { a.unlock(secret) }, enabled = idle)
        } else {
            // Once unlocked, the secret field is gone and only the restore button remains.
            Text("Unlocked.", color = Brand.green)
            PrimaryButton("Restore this backup", a.restore, enabled = idle)
        }
        TextButton(a.pickAgain, enabled = idle, content = ComposableSingletonsSoloBackupScreensKt.chooseAnotherBackup)
    }
    // A null Drive list hides this card. An empty list shows the no-backups message instead.
    r.drive?.let { items ->
        Card {
            Overline("In Google Drive")
            if (items.isEmpty()) Text("No backups of this account in your Google Drive.", color = Brand.muted)
            items.forEach { d -> TextButton({ a.drivePick(d.id) }, enabled = idle) { Text(d.text) } }
        }
    }
    // Cancel steps back from the restore page and is not disabled while busy.
    TextButton(a.back, Modifier.fillMaxWidth(), content = ComposableSingletonsSoloBackupScreensKt.cancel)
}

/** How a restore went, until it is seen; after one by recovery code it offers a new passphrase. */
@Composable
fun SoloRestoredNotice(vm: SoloViewModel, onChoosePassphrase: () -> Unit) {
    val done by vm.restored.collectAsState()
    // Nothing is drawn until restored holds a result.
    val d = done ?: return
    // Dismissing marks the result seen. The new-passphrase button shows only for a successful
    // restore that asks for one. It marks the result seen, then calls onChoosePassphrase.
    AlertDialog(
        onDismissRequest = vm::restoredSeen,
        text = { Text(d.text) },
        confirmButton = {
            if (d.ok && d.newPassphrase) TextButton({ vm.restoredSeen(); onChoosePassphrase() },
                content = ComposableSingletonsSoloBackupScreensKt.chooseNewPassphrase)
            else TextButton(vm::restoredSeen, content = ComposableSingletonsSoloBackupScreensKt.ok)
        },
    )
}

@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    AppCard(Modifier.fillMaxWidth()) {
        // Every backup card shares 16dp padding and 10dp spacing between its children.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

@Composable
private fun TwoPassphrases(button: String, idle: Boolean, onGo: (String, String) -> Unit) {
    // Each page that draws this keeps its own saved pair. Both strings go unchanged to the
    // caller's action, and nothing here compares them.
    var p by rememberSaveable { mutableStateOf("") }
    var again by rememberSaveable { mutableStateOf("") }
    LabeledField("New passphrase", p, { p = it }, isPassword = true, enabled = idle)
    LabeledField("New passphrase again", again, { again = it }, isPassword = true, enabled = idle)
    PrimaryButton(button, { onGo(p, again) }, enabled = idle)
}

@Composable
private fun SwitchLine(text: String, on: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles. The Switch has no handler of its own, so taps on it reach the row's
    // toggleable.
    Row(Modifier.fillMaxWidth().toggleable(on, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f))
        Switch(on, null)
    }
}
