/*
 * Runs a backup screen as one StateFlow of BackupState that every action rewrites through copy. A
 * few private fields hold what must not reach the UI: keys not yet confirmed, the opened backup
 * file and its unlocked key, a fresh upgrade file, and the Drive token. Slow actions go through
 * work, which runs one at a time by the busy field, does the block on Dispatchers.Default and
 * applies the result in viewModelScope. A restore goes picked or drivePick, then unlock, then
 * takeRestore. Drive goes drive, then optionally googleAsk and googleAnswer, then gotToken.
 */
package my.com.valvilin.mobile

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.BufferedOutputStream
import java.io.File
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import my.com.valvilin.mobile.backup.BackupCounts
import my.com.valvilin.mobile.backup.BackupInfo
import my.com.valvilin.mobile.backup.BackupNames
import my.com.valvilin.mobile.backup.BackupPassphrase
import my.com.valvilin.mobile.backup.BackupProblem
import my.com.valvilin.mobile.backup.BackupReminder
import my.com.valvilin.mobile.backup.DriveClient
import my.com.valvilin.mobile.backup.DriveLink
import my.com.valvilin.mobile.backup.DriveNeedsGoogle
import my.com.valvilin.mobile.backup.DriveProblem
import my.com.valvilin.mobile.backup.LastBackup
import my.com.valvilin.mobile.backup.NewKeys
import my.com.valvilin.mobile.backup.RecoveryCode
import my.com.valvilin.mobile.backup.SoloBackup
import my.com.valvilin.mobile.backup.TryLimit
import my.com.valvilin.mobile.backup.UpgradeFile

/**
 * Drives the Backups screen: set up, the recovery code, changing a secret,
 * saving a backup to a file, picking one back up, the upgrade file, and
 * Google Drive.
 *
 * The backup keys are stored only after the manager confirms the recovery
 * code was kept.
 */
class SoloBackupViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Which Drive action gotToken carries out once a token arrives; drive sets it before
     * authorizing, since consent may detour through googleAsk and googleAnswer first.
     */
    private enum class Next { CONNECT, BACKUP, LIST }

    private val app: Application get() = getApplication()
    private val store = Graph.store
    /**
     * All shown times, file names and reminder lines are worked out in this one zone, not the
     * device's own.
     */
    private val zone = ZoneId.of("Asia/Kuala_Lumpur")
    /**
     * Held as a function so every call reads the clock afresh; unlock checks it against the try
     * limit twice per wrong try.
     */
    private val now: () -> Long = System::currentTimeMillis

    /**
     * Single source of the screen; every change goes through update with copy, so fields not named
     * keep their values.
     */
    private val _state = MutableStateFlow(BackupState())
    val state: StateFlow<BackupState> = _state.asStateFlow()

    /** Backup keys waiting for the manager to record the recovery code. */
    private var pending: NewKeys? = null
    /**
     * The done message codeSaved shows, set together with pending by showCode.
     */
    private var codeDone = ""

    /** The opened backup file and, once unlocked, its key. */
    private var restoreFile: File? = null
    /**
     * Set only by a successful unlock, and cleared together with the file in dropRestore and
     * takeRestore.
     */
    private var restoreKey: ByteArray? = null
    /**
     * Counts wrong unlock tries across attempts; a correct unlock or dropRestore resets it, so
     * picking another file starts the count over.
     */
    private val tries = TryLimit()

    /** The fresh file from "make a file for my other device". */
    private var upgradeFile: File? = null
    /**
     * Kept apart from upgradeOut so the done text can still be built after upgradeTaken clears
     * that flow.
     */
    private var upgradeCounts: BackupCounts? = null

    /**
     * Non-null while a made upgrade file waits for the screen to share or save it.
     */
    private val _upgradeOut = MutableStateFlow<UpgradeOut?>(null)
    val upgradeOut: StateFlow<UpgradeOut?> = _upgradeOut.asStateFlow()

    /** Sign-in screens Google needs the manager to tap, one at a time. */
    private val _googleAsk = MutableStateFlow<PendingIntent?>(null)
    val googleAsk: StateFlow<PendingIntent?> = _googleAsk.asStateFlow()

    /** Whether Google Drive can be used here at all. */
    private val driveAvailable = DriveAuth.available(app)
    /**
     * Access token from the latest sign-in; drivePick reuses it, and without one it starts a new
     * listing instead.
     */
    private var token: String? = null
    private var next = Next.BACKUP

    /**
     * Fills the state as soon as the model exists, so the first frame already knows setUp and the
     * last backup.
     */
    init { refresh() }

    /**
     * Most actions resolve this first and return without changing anything when it is null.
     */
    private fun account(): String? = Graph.soloTarget()?.account

    /** Re-read the facts the screen shows: set up or not, last backup. */
    fun refresh() {
        // With no account the state is left as it was.
        val site = account() ?: return
        val hasKeys = store.backupKeys(site) != null
        val last = store.lastBackup(site)
        // Where Drive can't be used the link shows as OFF, whatever the store holds.
        val link = if (driveAvailable) store.driveLink(site) else DriveLink.OFF
        _state.update {
            it.copy(
                setUp = hasKeys,
                lastText = BackupReminder.lastText(last, now(), zone),
                line = BackupReminder.line(hasKeys, last, now(), zone, link),
                drive = DriveView(driveAvailable, link, store.driveMobileData()),
            )
        }
    }

    /**
     * Switches screens and clears busy, error and done. The code survives only on the CODE screen,
     * and entering RESTORE starts a fresh RestoreView while other screens keep the old one. It
     * ends with refresh so the main facts are current.
     */
    fun open(screen: BackupScreen, afterRestore: Boolean = false) {
        // Leaving a restore in progress drops the unlocked key on purpose:
        // coming back re-asks for the passphrase instead of skipping it.
        if (screen != BackupScreen.RESTORE && _state.value.screen == BackupScreen.RESTORE) dropRestore()
        // Leaving the code screen forgets unconfirmed keys, so they are stored only if codeSaved
        // runs while CODE is shown.
        if (screen != BackupScreen.CODE) pending = null
        _state.update {
            it.copy(
                screen = screen,
                busy = null,
                error = null,
                done = null,
                code = if (screen == BackupScreen.CODE) it.code else null,
                restore = if (screen == BackupScreen.RESTORE) RestoreView() else it.restore,
                afterRestore = afterRestore,
            )
        }
        refresh()
    }

    fun back() = open(BackupScreen.MAIN)

    fun clearDone() = _state.update { it.copy(done = null, error = null) }

    /** Runs one slow step off the main thread, behind one busy flag, and
     *  turns a [BackupProblem] into the message under the buttons. */
    private fun <T> work(busy: String, failed: String = "Something went wrong. Try again.", block: suspend () -> T, then: (T) -> Unit) {
        // A second action while one runs is ignored, not queued.
        if (_state.value.busy != null) return
        _state.update { it.copy(busy = busy, error = null, done = null) }
        viewModelScope.launch {
            // runCatching keeps any exception thrown in the block, including one from !!, inside
            // the result, so it becomes a message instead of a crash.
            val r = runCatching { withContext(Dispatchers.Default) { block() } }
            // busy is cleared before the success or failure branch runs, so a then that starts
            // another step is not refused.
            _state.update { it.copy(busy = null) }
            r.onSuccess(then).onFailure { e ->
                // A Drive step that needs a fresh sign-in pauses the Drive
                // link until the manager connects again.
                val drive = e is DriveNeedsGoogle
                // Only an ON link is paused; OFF or an already PAUSED link is left alone.
                if (drive) account()?.let { if (store.driveLink(it) == DriveLink.ON) store.saveDriveLink(it, DriveLink.PAUSED) }
                refresh()
                // Message order: a BackupProblem's own text, then the reconnect line for
                // DriveNeedsGoogle, then a DriveProblem's text, then the caller's failed text. For
                // example, a plain IOException shows failed.
                val msg = (e as? BackupProblem)?.message
                    ?: (if (drive) "Google Drive needs you to connect again." else null)
                    ?: (e as? DriveProblem)?.message
                    ?: failed
                _state.update { it.copy(error = msg) }
            }
        }
    }

    /**
     * Parks the new keys and the done text, then shows the code screen through update rather than
     * open, so pending is not cleared.
     */
    private fun showCode(nk: NewKeys, title: String, done: String) {
        pending = nk
        codeDone = done
        _state.update { it.copy(screen = BackupScreen.CODE, code = nk.code, codeTitle = title, error = null) }
    }

    fun setUp(passphrase: String, again: String) {
        // A passphrase problem is shown at once and nothing slow runs.
        BackupPassphrase.problem(passphrase, again)?.let { p -> _state.update { it.copy(error = p) }; return }
        // The new keys go only to pending through showCode; the done line depends on whether Drive
        // can be used.
        work("Locking your backups… $SLOW", block = { Graph.soloBackend!!.setUpBackups(passphrase) }) { nk ->
            showCode(nk, "Your recovery code",
                if (driveAvailable) "Backups are set up. Connect Google Drive for a backup every day, or save a backup to a file now."
                else "Backups are set up. Save your first backup now.")
        }
    }

    /** The manager kept the code. Only now do the keys exist in storage, so
     *  closing the sheet a finger early can never lock the backups. */
    fun codeSaved() {
        // Without pending keys, for example after leaving the code screen, this does nothing.
        val nk = pending ?: return
        val site = account() ?: return
        store.saveBackupKeys(site, nk.keys)
        pending = null
        val done = codeDone
        // done is set after open because open clears done.
        open(BackupScreen.MAIN)
        _state.update { it.copy(done = done) }
    }

    fun newCode(passphrase: String) {
        // Only works once backups are set up; otherwise nothing happens.
        val keys = account()?.let { store.backupKeys(it) } ?: return
        if (passphrase.isEmpty()) { _state.update { it.copy(error = "Type your backup passphrase.") }; return }
        // A null result means the passphrase didn't match and is shown as an error, not sent
        // through work's failure path.
        work("Checking your passphrase… $SLOW", block = { Graph.soloBackend!!.replaceRecoveryCode(passphrase, keys) }) { nk ->
            if (nk == null) _state.update { it.copy(error = "That isn't your backup passphrase.") }
            else showCode(nk, "Your new recovery code",
                "New recovery code saved. Your older backups still open with the old code.")
        }
    }

    fun changePassphrase(byCode: Boolean, secret: String, passphrase: String, again: String) {
        val keys = account()?.let { store.backupKeys(it) } ?: return
        if (secret.isBlank()) {
            _state.update { it.copy(error = if (byCode) "Type your recovery code." else "Type your backup passphrase now in use.") }
            return
        }
        // A recovery code that RecoveryCode.normalize rejects is turned back before any slow
        // check.
        if (byCode && RecoveryCode.normalize(secret) == null) {
            _state.update { it.copy(error = "Check the code: 24 letters and digits (no 0, O, 1 or I).") }
            return
        }
        BackupPassphrase.problem(passphrase, again)?.let { p -> _state.update { it.copy(error = p) }; return }
        // Same null-means-wrong rule as newCode; on success a new code is shown, and it must be
        // confirmed before the new keys replace the stored ones.
        work(if (byCode) "Checking your recovery code… $SLOW" else "Checking your passphrase… $SLOW",
            block = { Graph.soloBackend!!.changePassphrase(byCode, secret, passphrase, keys) }) { nk ->
            if (nk == null) _state.update {
                it.copy(error = if (byCode) "That isn't your recovery code." else "That isn't your backup passphrase.")
            }
            else showCode(nk, "Your new recovery code",
                "New passphrase saved. Your older backups still open with the old passphrase and the old code.")
        }
    }

    /** The file name the save picker starts from. */
    fun fileName(): String = BackupNames.fileName(now(), zone)

    /** The manager picked where the backup goes: build it and copy it there. */
    fun saveTo(uri: Uri?) {
        // Each missing piece, including a cancelled picker, ends quietly with no message.
        if (uri == null) return
        val site = account() ?: return
        val keys = store.backupKeys(site) ?: return
        val backend = Graph.soloBackend ?: return
        val app = getApplication<Application>()
        work("Making the backup…", failed = "Could not save the backup. Try again.", block = {
            // Written to a temp file first, then copied to the picked place.
            val temp = File(Graph.restoreDir(false), "backup-${now()}.tmp")
            try {
                // The backup is written whole to the temp file before the picked place is touched;
                // the returned header carries the time and counts used below.
                val header = BufferedOutputStream(temp.outputStream(), 64 * 1024).use { backend.writeBackup(it, keys, BackupInfo(site, "1.0.0", now())) }
                // "wt" opens the target for writing and truncates it, so an older file at that
                // place is replaced whole.
                app.contentResolver.openOutputStream(uri, "wt")!!.use { out ->
                    temp.inputStream().use { it.copyTo(out, 64 * 1024) }
                }
                header
            } finally {
                // The temp file is removed whether writing or copying failed.
                temp.delete()
            }
        }) { header ->
            store.saveLastBackup(site, LastBackup(header.createdAt, "file"))
            refresh()
            // The counts come from the header just written, not from a fresh read of the data.
            _state.update { it.copy(done = "Backup saved: ${BackupNames.count(header.counts.customers, "customer")}, ${BackupNames.count(header.counts.lists, "list")}.") }
        }
    }

    /** A backup file was picked: read it open (no secret yet) and ask how to unlock. */
    fun picked(uri: Uri?) {
        // A cancelled picker changes nothing, not even an already opened restore.
        if (uri == null) return
        val site = account() ?: return
        val app = getApplication<Application>()
        // Any earlier opened file and key go before the new one is read, while a Drive list
        // already shown is kept.
        dropRestore(true)
        work("Reading the file…", failed = "This file can't be read. Pick the backup file again.", block = {
            // Copied once to a temp file, then opened from the file.
            val temp = File(Graph.restoreDir(false), "opened-${now()}.azbackup")
            try {
                // The picked document is copied so later steps can reopen it as a plain File.
                app.contentResolver.openInputStream(uri)!!.use { inputStream -> temp.outputStream().use { inputStream.copyTo(it, 64 * 1024) } }
                // Opening reads the header for this account; a throw here deletes the temp file
                // and shows the failed text.
                val header = temp.inputStream().use { SoloBackup.open(it, site).header }
                Triple(temp, header, Graph.soloBackend?.backupCounts())
            } catch (e: Exception) { temp.delete(); throw e }
        }) { (temp, header, counts) ->
            restoreFile = temp
            // The file is kept in restoreFile only after it opened.
            _state.update { it.copy(restore = RestoreView(header, BackupNames.headerText(header, zone), phone = counts)) }
        }
    }

    /**
     * Switches between passphrase and recovery code and clears the old error.
     */
    fun useCode(on: Boolean) = _state.update { it.copy(restore = it.restore.copy(byCode = on), error = null) }

    /** Unlock the opened backup with the typed secret. Wrong tries count
     *  toward a pause; the key is held in memory only. */
    fun unlock(secret: String) {
        // Without an opened header there is nothing to unlock.
        val header = _state.value.restore.let { v -> v.header ?: return }
        val wait = tries.waitLeft(now())
        if (wait > 0) {
            // Milliseconds are rounded up to whole seconds: 1 ms left shows 1, and 30000 shows 30.
            _state.update { it.copy(error = "Too many wrong tries. Try again in ${(wait + 999) / 1000} seconds.") }
            return
        }
        if (secret.isBlank()) {
            _state.update { it.copy(error = if (_state.value.restore.byCode) "Type your recovery code." else "Type your backup passphrase.") }
            return
        }
        if (_state.value.restore.byCode && RecoveryCode.normalize(secret) == null) {
            _state.update { it.copy(error = "Check the code: 24 letters and digits (no 0, O, 1 or I).") }
            return
        }
        // Read once so the label, the call and the messages agree even if useCode flips it
        // meanwhile.
        val byCode = _state.value.restore.byCode
        work((if (byCode) "Checking your recovery code… " else "Checking your passphrase… ") + SLOW,
            block = { Graph.soloBackend!!.unlockBackup(byCode, secret, header) }) { key ->
            if (key == null) {
                // Only a wrong secret counts; a thrown error goes through work's failure path and
                // adds no try.
                tries.wrong(now())
                val msg = if (byCode) "That recovery code doesn't open this backup." else "That passphrase doesn't open this backup."
                // The wait note is added only when this try started a pause.
                val rest = if (tries.waitLeft(now()) > 0) " Too many wrong tries: wait 30 seconds." else ""
                _state.update { it.copy(error = msg + rest) }
            } else {
                tries.ok()
                // The key stays in this field and never enters the state flow.
                restoreKey = key
                _state.update { it.copy(restore = it.restore.copy(opened = true), error = null) }
            }
        }
    }

    /** Hand the unlocked restore to the caller and clear it from this
     *  screen. Consumes the opened file. */
    fun takeRestore(): ReadyRestore? {
        // All three must be present; otherwise nothing is consumed and null is returned.
        val f = restoreFile ?: return null
        val key = restoreKey ?: return null
        val header = _state.value.restore.header ?: return null
        // Cleared before returning, so the caller now owns the file and neither onCleared nor
        // dropRestore will delete it.
        restoreFile = null; restoreKey = null
        val ready = ReadyRestore(f, header, key, _state.value.restore.byCode, _state.value.restore.where)
        // The state is rebuilt from defaults keeping only the three main facts; the next refresh
        // restores the drive view.
        _state.update { BackupState(setUp = it.setUp, lastText = it.lastText, line = it.line) }
        return ready
    }

    /**
     * Deletes the opened file, forgets the key and the try count, and resets the restore view;
     * keepDrive keeps a listed set of Drive backups so another can be picked.
     */
    private fun dropRestore(keepDrive: Boolean = false) {
        restoreFile?.delete()
        restoreFile = null; restoreKey = null
        tries.ok()
        _state.update { it.copy(restore = RestoreView(drive = if (keepDrive) it.restore.drive else null), error = null) }
    }

    fun pickAgain() = dropRestore(true)

    /** Make an upgrade file for the other device, locked with the given
     *  passphrase. */
    fun upgradeMake(passphrase: String, again: String, share: Boolean) {
        BackupPassphrase.problem(passphrase, again)?.let { p -> _state.update { it.copy(error = p) }; return }
        val site = account() ?: return
        val backend = Graph.soloBackend ?: return
        // The file goes straight into the export directory and outlives work, since the screen
        // still has to share or save it.
        work("Locking the file… $SLOW", failed = "Could not make the file. Try again.", block = {
            val time = now()
            val name = UpgradeFile.fileName(time, zone)
            val out = File(Graph.exportDir(), name)
            val header = BufferedOutputStream(out.outputStream(), 64 * 1024).use {
                backend.writeUpgrade(it, passphrase, BackupInfo(site, "1.0.0", time))
            }
            Triple(out, name, header)
        }) { (file, name, header) ->
            upgradeFile = file; upgradeCounts = header.counts
            // Setting the flow hands the file to the screen; share tells it which way to pass it
            // on.
            _upgradeOut.value = UpgradeOut(file, name, share)
        }
    }

    /** The upgrade file was handed out; the done line shows only when it
     *  was shared. */
    fun upgradeTaken(shared: Boolean) {
        // Cleared first so the same file is not handed out twice.
        _upgradeOut.value = null
        if (shared) upgradeCounts?.let {
            _state.update { s -> s.copy(done = UpgradeFile.doneText(it) + " Choose who to send it to.") }
        }
    }

    /** "Save it to a file instead": copy the fresh file the manager picked. */
    fun upgradeSaveTo(uri: Uri?) {
        val src = upgradeFile ?: return
        // A cancelled save picker deletes the fresh file so it can't be offered again.
        if (uri == null) { src.delete(); upgradeFile = null; return }
        val counts = upgradeCounts ?: return
        // The source is deleted only after a full copy; on failure it stays and upgradeFile still
        // points at it, so the save can be tried again.
        work("Saving the file…", failed = "Could not save the file. Try again.", block = {
            app.contentResolver.openOutputStream(uri, "wt")!!.use { out ->
                src.inputStream().use { it.copyTo(out, 64 * 1024) }
            }
            src.delete()
        }) { _ ->
            _state.update { it.copy(done = UpgradeFile.doneText(counts)) }
        }
    }

    // --- Google Drive --------------------------------------------------

    /** Connect asks for consent, then uploads a first backup. */
    fun driveConnect() = drive(Next.CONNECT)

    fun driveBackUpNow() = drive(Next.BACKUP)

    fun driveFind() = drive(Next.LIST)

    private fun drive(act: Next) {
        // Same one-at-a-time rule as work, and nothing happens where Drive can't be used.
        if (_state.value.busy != null || !driveAvailable) return
        next = act
        // busy is set here rather than through work, because authorizing can wait on a Google
        // screen; driveFailed and gotToken clear it.
        _state.update { it.copy(busy = "Connecting to Google Drive…", error = null, done = null) }
        viewModelScope.launch {
            // Any exception from authorizing counts as Google being unreachable.
            val res = runCatching { DriveAuth.authorize(app) }.getOrNull()
            when {
                res == null -> driveFailed("Couldn't reach Google. Check the internet and try again.")
                // A needed consent screen goes out through googleAsk, and busy stays set until
                // googleAnswer runs.
                res.hasResolution() && res.pendingIntent != null -> _googleAsk.value = res.pendingIntent
                res.accessToken != null -> gotToken(res.accessToken!!)
                else -> driveFailed("Google Drive wasn't connected. Try again.")
            }
        }
    }

    /**
     * The screen calls this after launching the intent so it is not launched again.
     */
    fun googleAsked() { _googleAsk.value = null }

    fun googleAnswer(data: Intent?) {
        // A null token, such as from a declined screen, ends with a message and no change to the
        // link.
        val t = DriveAuth.fromScreen(app, data)
        if (t == null) driveFailed("Google Drive wasn't connected. Nothing was changed.")
        else gotToken(t)
    }

    private fun driveFailed(msg: String) = _state.update { it.copy(busy = null, error = msg) }

    /**
     * busy is cleared before the Drive step starts because work refuses to run while busy is set.
     */
    private fun gotToken(t: String) {
        token = t
        _state.update { it.copy(busy = null) }
        val site = account() ?: return
        when (next) {
            // Connecting IS backing up: the consent leads straight to a
            // backup. If Drive wasn't on yet, it is turned on and the daily
            // backup scheduled first.
            Next.CONNECT, Next.BACKUP -> {
                // first is true for both OFF and PAUSED, so reconnecting after a pause also turns
                // the link on and reschedules.
                val first = store.driveLink(site) != DriveLink.ON
                if (first) {
                    store.saveDriveLink(site, DriveLink.ON)
                    DriveBackupWorker.schedule(app, store.driveMobileData())
                }
                refresh()
                // connected adds the connected phrase to the done line only on that first run.
                backUpToDrive(site, t, connected = first)
            }
            Next.LIST -> listDrive(site, t)
        }
    }

    private fun backUpToDrive(site: String, t: String, connected: Boolean) {
        // Without stored keys nothing is uploaded, and since busy is already clear the tap simply
        // ends.
        val keys = store.backupKeys(site) ?: return
        val backend = Graph.soloBackend ?: return
        work("Backing up to Google Drive…",
            failed = "The backup didn't reach Google Drive. Check the internet and try again.",
            block = { SoloDrive.backUp(app, t, site, backend, keys) }) { h ->
            refresh()
            _state.update {
                it.copy(done = (if (connected) "Google Drive connected. " else "") +
                    "Backed up: ${BackupNames.count(h.counts.customers, "customer")}, ${BackupNames.count(h.counts.lists, "list")}.")
            }
        }
    }

    /** Whether Drive backups may use mobile data; a connected Drive is
     *  rescheduled to match. */
    fun driveMobileData(on: Boolean) {
        // The setting is stored even when there is no account.
        store.setDriveMobileData(on)
        val site = account() ?: return
        // Only an ON link is rescheduled; a paused link picks up the setting when gotToken
        // reconnects it.
        if (store.driveLink(site) == DriveLink.ON) DriveBackupWorker.schedule(app, on)
        refresh()
    }

    fun driveDisconnect() {
        val site = account() ?: return
        work("Disconnecting Google Drive…", block = { SoloDrive.disconnect(app, site) }) {
            // The token is forgotten, so a later drivePick first lists again, which signs in anew.
            token = null
            refresh()
            _state.update { it.copy(done = "Google Drive disconnected. The backups already in your Drive stay there.") }
        }
    }

    /**
     * Puts this account's Drive backups into the restore view, keeping the rest of that view.
     */
    private fun listDrive(site: String, t: String) {
        work("Looking for your backups in Google Drive…",
            failed = "Couldn't read Google Drive. Check the internet and try again.",
            block = { SoloDrive.withDrive(app, t) { it.backups(site) } }) { backups ->
            _state.update { it.copy(restore = it.restore.copy(drive = backups.map { b -> DriveItem(b.id, DriveClient.text(b, zone)) })) }
        }
    }

    /** A Drive backup was chosen: download and open it like a picked file. */
    fun drivePick(id: String) {
        val site = account() ?: return
        // Without a token the pick turns into a new listing, which signs in again.
        val t = token ?: return driveFind()
        dropRestore(true)
        work("Downloading the backup…",
            failed = "This backup can't be downloaded. Check the internet and try again.",
            block = {
                // Downloaded to a temp file and opened on the file, like a
                // picked file.
                val temp = File(Graph.restoreDir(true), "picked.azbackup")
                try {
                    // The fixed temp name means each download overwrites the previous one in that
                    // directory.
                    SoloDrive.withDrive(app, t) { it.download(id, temp) }
                    // Opened the same way as a picked file; a throw deletes the download and shows
                    // the failed text.
                    val header = temp.inputStream().use { SoloBackup.open(it, site).header }
                    Triple(temp, header, Graph.soloBackend?.backupCounts())
                } catch (e: Exception) { temp.delete(); throw e }
            }) { (temp, header, counts) ->
            restoreFile = temp
            // where marks the restore as coming from Drive for ReadyRestore, and the listed
            // backups stay so another can be chosen.
            _state.update {
                it.copy(restore = RestoreView(header, BackupNames.headerText(header, zone), phone = counts,
                    drive = it.restore.drive, where = "drive"))
            }
        }
    }

    override fun onCleared() {
        // An opened file not handed over by takeRestore is deleted together with the model.
        restoreFile?.delete()
    }

    private companion object {
        const val EXT = "azbackup"
        const val SLOW = "This can take a few seconds."
    }
}
