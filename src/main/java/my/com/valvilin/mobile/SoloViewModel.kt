/*
 * Drives the Solo screen through one SoloState flow that moves between sign in, setting a new
 * password, home, turned off and another account's data. Separate flows carry export, removal and
 * restore progress. Sign-in and licence checks call the repository and save the answer in the
 * store; showHome then rebuilds Home from stored values and opens the local file when no backend
 * is open. Shared Graph fields soloStopped, soloRun, restoring and mode are written here as side
 * signals, and soloRun is bumped before work that ends or replaces the session. Long work runs in
 * viewModelScope, and results that arrive late first check that the state they would overwrite is
 * still current.
 */
package my.com.valvilin.mobile

import android.app.Application
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import my.com.valvilin.mobile.calling.CallingService
import my.com.valvilin.mobile.data.ApiException
import my.com.valvilin.mobile.data.LicenceRule
import my.com.valvilin.mobile.data.NetworkException
import my.com.valvilin.mobile.data.NotSignedInException
import my.com.valvilin.mobile.data.SoloAnswer
import my.com.valvilin.mobile.data.SoloLogin
import my.com.valvilin.mobile.data.SoloStart
import my.com.valvilin.mobile.data.VersionInfo
import my.com.valvilin.mobile.data.isNotSolo
import my.com.valvilin.mobile.data.isSoloDisabled
import my.com.valvilin.mobile.data.isTeamLogin
import my.com.valvilin.mobile.local.ExportCounts
import my.com.valvilin.mobile.local.SoloDb
import my.com.valvilin.mobile.local.SoloExport

/** The Solo screen's state. */
class SoloViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = Graph.repo
    internal val store = Graph.store
    /**
     * Reads the clock on every call, so check and keep stamp the last-try and last-ok times from
     * the same source.
     */
    private val now = { nowMillis() }

    /**
     * Loading lasts only until init, which replaces it at once with SignIn or Home.
     */
    internal val _state = MutableStateFlow<SoloState>(SoloState.Loading)
    val state: StateFlow<SoloState> = _state.asStateFlow()

    val update: StateFlow<VersionInfo?> = Graph.update

    /**
     * Shared by exportTo and exportShare; clearExport, backToSignIn, cancelRemove and removeData
     * reset it to an idle ExportState.
     */
    private val _export = MutableStateFlow(ExportState())
    val export: StateFlow<ExportState> = _export.asStateFlow()

    /**
     * Null means no remove dialog is open. startRemove opens it busy, and cancelRemove and
     * removeData close it again.
     */
    private val _remove = MutableStateFlow<RemoveState?>(null)
    val remove: StateFlow<RemoveState?> = _remove.asStateFlow()

    /** A finished restore, until [restoredSeen]. */
    internal val _restored = MutableStateFlow<RestoreDone?>(null)
    val restored: StateFlow<RestoreDone?> = _restored.asStateFlow()

    /** Hides the update card for the rest of today. */
    fun updateLater() { store.setUpdateLaterOn(LocalDate.now().toString()) }

    /** Whether the update card was hidden for today. */
    fun updateHiddenToday(): Boolean = store.updateLaterOn() == LocalDate.now().toString()

    /** Re-asks whether a newer app is out. */
    fun checkUpdateAgain() {
        // The launched check is tied to viewModelScope, and its result is not read here.
        viewModelScope.launch { Graph.checkUpdateAgainNow() }
    }

    /**
     * With a stored login, Home is built from stored values first so the screen has content, and a
     * forced check then runs in the background.
     */
    init {
        // No stored login: start at sign in.
        if (!repo.hasStoredLogin) {
            // Pre-fills the last stored sign-in name, or an empty field when none was saved.
            _state.value = SoloState.SignIn(store.soloSignIn() ?: "")
        } else {
            showHome()
            // force = true skips LicenceRule.tryNow, so opening the screen always asks the server.
            viewModelScope.launch { check(true) }
        }
        // Brought back to the front: check again when the retry rule allows.
        viewModelScope.launch {
            // Collects for the whole life of viewModelScope. Only Home and TurnedOff recheck, and
            // with force = false, so the retry rule and the stored last-try time decide whether a
            // request is made.
            Graph.foreground.collect {
                if (_state.value is SoloState.Home || _state.value is SoloState.TurnedOff) check(false)
            }
        }
    }

    // ---- sign in ----

    fun signIn(raw: String, password: String) {
        // signInName returns null for input it doesn't accept; the raw text is shown back
        // unchanged with the hint.
        val name = SoloLogin.signInName(raw)
        if (name == null) {
            _state.value = SoloState.SignIn(raw, error = "Enter your email or your mobile number (01…).")
            return
        }
        if (password.isEmpty()) {
            _state.value = SoloState.SignIn(raw, error = "Enter your password")
            return
        }
        // Busy keeps the typed text so the field doesn't clear while the request runs.
        _state.value = SoloState.SignIn(raw, busy = true)
        viewModelScope.launch {
            try {
                repo.signInSolo(name, password)
                // Only the sign-in name is known here; keep fills in the display name and licence
                // id after the server answers.
                store.saveSolo(name, null, null)
                startSession(name)
            } catch (e: Exception) {
                // Also catches every non-ApiException that startSession lets through, because
                // startSession only handles ApiException.
                _state.value = SoloState.SignIn(raw, error = e.message ?: "Could not sign in")
            }
        }
    }

    /** Starts the Solo session after signing in, or shows another account's data on this phone. */
    private suspend fun startSession(name: String) {
        try {
            // SoloStart.run receives the server and phone operations as callbacks and returns
            // either Started or OtherAccount.
            val start = SoloStart.run(
                whoami = { repo.soloWhoami() },
                onPhone = { SoloDb.licencesOnPhone(getApplication()) },
                session = { repo.soloSession(Build.MODEL ?: "", 16) },
                signOutHere = { repo.signOut() },
                removeIfEmpty = { licenceId ->
                    runCatching { Graph.local { Graph.removeSoloIfEmpty(licenceId) } }.getOrDefault(false)
                },
            )
            when (start) {
                is SoloStart.Started -> {
                    keep(start.answer)
                    showHome()
                }
                is SoloStart.OtherAccount -> {
                    // Another account's data is on this phone: show it, then add its counts.
                    Graph.soloStopped = "Sign in again."
                    // The state is set before the counts are read, so the screen appears at once.
                    // Counts stay null when reading them fails.
                    _state.value = SoloState.OtherAccount(start.licenceOnPhone, name)
                    val counts = runCatching { Graph.local { Graph.soloCounts(start.licenceOnPhone) } }.getOrNull()
                    val current = _state.value
                    // The user may have left this screen while the counts were loading. They are
                    // added only if the same licence is still being shown.
                    if (current is SoloState.OtherAccount && current.licenceId == start.licenceOnPhone) {
                        _state.value = current.copy(counts = counts)
                    }
                }
            }
        } catch (e: ApiException) {
            // A temporary password leads to SetPassword; every other refusal goes to refused.
            if (e.isTempPassword) _state.value = SoloState.SetPassword(name)
            else refused(e)
        }
    }

    fun setNewPassword(current: String, next: String, repeat: String) {
        // signIn saved this name before startSession, so it is present after a normal sign-in.
        val name = store.soloSignIn() ?: ""
        // passwordProblem returns a message or null. When there is a message, nothing is sent to
        // the server.
        SoloLogin.passwordProblem(name, current, next, repeat)?.let {
            _state.value = SoloState.SetPassword(name, error = it)
            return
        }
        _state.value = SoloState.SetPassword(name, busy = true)
        viewModelScope.launch {
            try {
                // A false result means the server rejected the current password; no exception is
                // thrown for that case.
                val accepted = repo.soloTempPasswordBegin(current)
                if (!accepted) {
                    _state.value = SoloState.SetPassword(name, error = "The current password is wrong.")
                    return@launch
                }
                // Order matters: the own password is saved first, then the temporary-password flow
                // is closed with it, and startSession then runs the whole start again.
                repo.saveOwnPassword(next)
                repo.soloTempPasswordDone(next)
                startSession(name)
            } catch (e: NotSignedInException) {
                toSignIn("Please sign in again")
            } catch (e: ApiException) {
                // Only account-level refusals leave this screen. Other API errors stay on
                // SetPassword with their message.
                if (e.isSoloDisabled || e.isTeamLogin || e.isNotSolo) refused(e)
                else _state.value = SoloState.SetPassword(name, error = e.message ?: "Could not save the new password")
            } catch (e: Exception) {
                _state.value = SoloState.SetPassword(name, error = e.message ?: "Could not save the new password")
            }
        }
    }

    /** "Check now": checks at once. */
    fun checkAgain() {
        viewModelScope.launch { check(true) }
    }

    /**
     * force is true from init and checkAgain and false from the foreground listener.
     */
    internal suspend fun check(force: Boolean) {
        val now = now()
        if (!force && !LicenceRule.tryNow(store.soloLastTry(), now)) return
        // The try time is saved before the request, so a failed attempt also counts toward the
        // retry rule.
        store.setSoloLastTry(now)
        // Marks checking only on Home or TurnedOff; other states ignore it.
        setChecking(true)
        try {
            // Success stamps a new last-ok time; showHome then derives the licence state from it.
            keep(repo.soloCheck(16))
            showHome()
        } catch (e: NotSignedInException) {
            toSignIn("Please sign in again")
        } catch (e: NetworkException) {
            // lastOk stays unchanged, so LicenceRule.state keeps reflecting how old the last good
            // check is.
            showHome("No connection: the licence is checked when the phone is online.")
        } catch (e: ApiException) {
            // Account-level refusals go to refused. Any other API error stays on Home with the
            // server's message.
            if (e.isTempPassword) _state.value = SoloState.SetPassword(store.soloSignIn() ?: "")
            else if (e.isSoloDisabled || e.isReplacedByOtherPhone || e.isTeamLogin || e.isNotSolo) refused(e)
            else showHome(e.message)
        } catch (e: Exception) {
            showHome(e.message)
        }
    }

    private fun keep(a: SoloAnswer) {
        // Saves the sign-in name, display name and licence id together and stamps the last-ok time
        // that showHome later reads.
        store.saveSolo(a.signIn, a.name, a.licenceId)
        store.setSoloLastOk(now())
    }

    /** The server refused this account in a particular way. */
    private suspend fun refused(e: ApiException) {
        // Each branch ends in TurnedOff or SignIn. Only the replaced-phone and team/not-Solo
        // branches sign out first.
        when {
            e.isSoloDisabled -> {
                Graph.soloStopped = "Your Solo account is turned off."
                // TurnedOff still receives foreground rechecks, so a later successful check brings
                // Home back.
                _state.value = SoloState.TurnedOff(
                    e.message ?: "Your Solo account is turned off. Please contact Brightline.",
                )
            }
            e.isReplacedByOtherPhone -> {
                // Sign-out runs before the state change. Only the login ends; the local data is
                // not touched.
                repo.signOut()
                toSignIn("Your Solo account was signed in on another phone, so this phone was signed out. Your data stays on this phone.")
            }
            e.isTeamLogin || e.isNotSolo -> {
                repo.signOut()
                toSignIn(e.message ?: "This is a Team login. Choose 'With my team'.")
            }
            else -> toSignIn(e.message)
        }
    }

    /** Shows the Solo home with the stored licence state, and opens the file when no backend is open. */
    internal fun showHome(message: String? = null) {
        // Leaves the state as it is during a restore; restoreBackup calls showHome itself once
        // restoring is cleared.
        if (Graph.restoring) return // a restore is under way
        Graph.soloStopped = null
        val lastOk = store.soloLastOk()
        // A backend counts only when one is open and a licence id is stored.
        val hasBackend = Graph.soloBackend != null && Graph.store.soloLicenceId() != null
        // fileProblem can only be carried over from an earlier Home; from any other state it
        // starts as null.
        val current = _state.value as? SoloState.Home
        _state.value = SoloState.Home(
            name = store.soloName() ?: "",
            signIn = store.soloSignIn() ?: "",
            lastOkMs = lastOk,
            licence = LicenceRule.state(lastOk, now()),
            message = message,
            fileReady = hasBackend,
            // Without a backend, the last file problem stays shown.
            fileProblem = if (hasBackend) null else current?.fileProblem,
        )
        // Opening is asynchronous, so Home first shows hasBackend = false and openFile updates it
        // later.
        if (!hasBackend) openFile()
    }

    /** Opens this phone's Solo file and shows whether it could be opened. */
    private fun openFile() {
        viewModelScope.launch {
            // Checked again inside the coroutine, because a restore can start between the launch
            // and the run.
            if (Graph.restoring) return@launch // a restore is under way
            val problem: String? = try {
                // Null from openSolo means no licence is known yet. An exception means the file
                // exists but can't be opened.
                if (Graph.local { Graph.openSolo() } == null)
                    "Your Solo account isn't checked yet. Connect to the internet and tap Check now."
                else null
            } catch (_: Exception) {
                "Your Solo data can't be opened on this phone. Nothing was deleted. Please contact Brightline."
            }
            val current = _state.value as? SoloState.Home
            // Applies only if the screen is still Home. A null problem marks the backend as open.
            if (current != null) _state.value = current.copy(fileReady = problem == null, fileProblem = problem)
        }
    }

    private fun setChecking(on: Boolean) {
        val s = _state.value
        when (s) {
            is SoloState.Home -> _state.value = s.copy(checking = on)
            is SoloState.TurnedOff -> _state.value = s.copy(checking = on)
            else -> {}
        }
    }

    private fun toSignIn(message: String?) {
        // soloStopped and soloRun are written before anything else, so other code sees the session
        // end first.
        Graph.soloStopped = "Sign in again."
        Graph.soloRun++
        _state.value = SoloState.SignIn(store.soloSignIn() ?: "", error = message)
        // Captures the backend now, so the clock-out uses the one open at this moment even if
        // Graph changes meanwhile.
        val backend = Graph.soloBackend
        // Clock-out errors are dropped so that leaving for sign in never fails.
        viewModelScope.launch { my.com.valvilin.mobile.toSignIn(backend) }
        CallingService.stop(getApplication())
    }

    /**
     * soloStopped and soloRun change immediately. The state and Graph.mode change only after
     * repo.signOut returns.
     */
    fun signOut() {
        Graph.soloStopped = "Sign in again."
        Graph.soloRun++
        viewModelScope.launch {
            repo.signOut()
            _state.value = SoloState.SignIn(store.soloSignIn() ?: "")
            Graph.setMode(null)
        }
    }

    fun change() {
        // Clears only Graph.mode, leaving the login and stored data in place.
        Graph.setMode(null)
    }

    /** Back to sign in, keeping the sign-in name. */
    fun backToSignIn() {
        // Prefers the name typed for another account's data, then the stored name.
        _export.value = ExportState()
        _state.value = SoloState.SignIn(
            (_state.value as? SoloState.OtherAccount)?.signIn ?: store.soloSignIn() ?: "",
        )
    }

    // ---- save the customer data out ----

    private val exportLicence: String?
        get() = (_state.value as? SoloState.OtherAccount)?.licenceId ?: store.soloLicenceId()

    /**
     * The name is built from today's date, so every export on the same day gets the same name.
     */
    fun exportName(): String = SoloExport.fileName(LocalDate.now())

    fun clearExport() { _export.value = ExportState() }

    /**
     * Formats with grouping in the default locale, for example 12345 customers as 12,345.
     */
    private fun done(c: ExportCounts, how: String) =
        "$how: ${"%,d".format(c.customers)} customers, ${"%,d".format(c.calls)} calls."

    fun exportTo(uri: Uri?) {
        // Does nothing without a licence or when no target was picked.
        val id = exportLicence ?: return
        if (uri == null) return
        _export.value = ExportState(busy = true)
        viewModelScope.launch {
            _export.value = try {
                val counts = Graph.local {
                    // "wt" truncates any existing content. A null stream fails the !! check and
                    // shows the error message.
                    getApplication<Application>().contentResolver.openOutputStream(uri, "wt")!!
                        .use { Graph.exportSolo(id, it) }
                }
                ExportState(done = done(counts, "Saved"))
            } catch (_: Exception) {
                ExportState(error = "Could not save the file. Try again.")
            }
        }
    }

    fun exportShare(onReady: (Uri) -> Unit) {
        val id = exportLicence ?: return
        _export.value = ExportState(busy = true)
        viewModelScope.launch {
            try {
                val (file, counts) = Graph.local {
                    // Uses the same dated name in exportDir, so a second share on the same day
                    // overwrites the earlier file.
                    val f = File(Graph.exportDir(), exportName())
                    f to f.outputStream().use { Graph.exportSolo(id, it) }
                }
                _export.value = ExportState(done = done(counts, "Ready to share"))
                // The authority is the package name plus ".exports", which FileProvider matches
                // against a declared provider.
                val uri = FileProvider.getUriForFile(
                    getApplication(), getApplication<Application>().packageName + ".exports", file,
                )
                // An exception thrown from onReady is also caught and replaces the success message
                // with the error.
                onReady(uri)
            } catch (_: Exception) {
                _export.value = ExportState(error = "Could not make the file. Try again.")
            }
        }
    }

    // ---- remove the data ----

    fun startRemove() {
        // Uses the stored licence, not an OtherAccount licence, unlike export.
        val id = store.soloLicenceId() ?: return
        _remove.value = RemoveState(busy = true)
        viewModelScope.launch {
            // Null counts show an error in the dialog instead of the counts.
            val counts = runCatching { Graph.local { Graph.soloCounts(id) } }.getOrNull()
            _remove.value = RemoveState(
                counts = counts,
                error = if (counts == null) "Your Solo data can't be read." else null,
            )
        }
    }

    fun removeStep(step: RemoveStep) {
        // Copying null keeps null, so a step change with no open dialog does nothing.
        _remove.value = _remove.value?.copy(step = step, error = null)
    }

    fun cancelRemove() {
        _remove.value = null
        clearExport()
    }

    /** Whether the confirmation word is right. */
    fun wordOk(word: String): Boolean = word.trim().equals("REMOVE", ignoreCase = true)

    fun removeData(word: String) {
        val id = store.soloLicenceId() ?: return
        // The word is trimmed and compared ignoring case, so " remove " is accepted.
        if (!wordOk(word)) {
            _remove.value = _remove.value?.copy(error = "Type REMOVE to remove the data.")
            return
        }
        // The dialog closes, fileReady is set to false and soloRun is bumped before the removal
        // starts.
        _remove.value = null
        clearExport()
        // The data goes away on this phone only.
        (_state.value as? SoloState.Home)?.let { _state.value = it.copy(fileReady = false) }
        Graph.soloRun++
        viewModelScope.launch {
            // Any failure counts as not removed.
            val ok = runCatching { Graph.local { Graph.removeSolo(id) } }.getOrDefault(false)
            // With no backend left, showHome opens the file again and may report a fileProblem.
            showHome(
                if (ok) "Your Solo data was removed from this phone."
                else "Your Solo data could not be removed. Please contact Brightline.",
            )
        }
    }

    // ---- restore this phone from a backup file ----

    /** Puts a backup file's customers and calls back on this phone. */
    fun restoreBackup(r: ReadyRestore) {
        // Runs only from Home. The restoring flag in the copy below marks the screen during the
        // work; restoreBackup(model, r) clears it and shows Home again.
        val home = _state.value as? SoloState.Home ?: return
        _state.value = home.copy(message = null, fileReady = false, restoring = true)
        Graph.soloRun++
        viewModelScope.launch { restoreBackup(this@SoloViewModel, r) }
    }

    /**
     * Clears the result so the restore notice is not shown again.
     */
    fun restoredSeen() { _restored.value = null }
}
