/*
 * Keeps one SettingsState for the settings screens of the open phone-only file and changes it only
 * through MutableStateFlow.update. Reads and writes run inside Graph.local against the file's
 * SoloSetup, launched in viewModelScope. Every write goes through change, which uses the busy flag
 * to refuse overlapping writes, re-reads results, templates and the Do not call count, and then
 * reports either an error or a saved message. Dialog targets (renaming, editing, deleting,
 * unblocking) are set first by their ask or edit method and then read by the matching save method,
 * which does nothing if no target is set.
 */
package my.com.valvilin.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import my.com.valvilin.mobile.local.DncNumber
import my.com.valvilin.mobile.local.LocalBackend
import my.com.valvilin.mobile.local.ResultLabel
import my.com.valvilin.mobile.local.SoloProblem
import my.com.valvilin.mobile.local.SoloSetup
import my.com.valvilin.mobile.local.WaTemplate

/**
 * Phone-side settings (Calling, Call results, Messages, Do not call) for the open
 * phone-only file, run straight against its on-device setup.
 */
class SoloSettingsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Construction throws IllegalStateException when Graph.soloBackend is null, so this view model
     * can only be created while the phone-only file is open.
     */
    private val backend: LocalBackend = Graph.soloBackend
        ?: error("Solo file not open")
    private val setup: SoloSetup = backend.setup

    private val _state = MutableStateFlow(SettingsState())
    val state: StateFlow<SettingsState> = _state.asStateFlow()

    /** Reload the calling form, call results, messages and the Do not call count. */
    fun refresh() {
        viewModelScope.launch {
            // Builds the form and the three lists in a single Graph.local call. Numbers become
            // strings so the form's text fields can hold whatever the user types; for example,
            // retryMinutes 15 becomes "15".
            val (calling, lists) = Graph.local {
                val settings = setup.settings()
                CallingForm(
                    retry = settings.retryMinutes.toString(),
                    attempts = settings.maxAttempts.toString(),
                    hoursOn = settings.hours.on,
                    start = settings.hours.start,
                    end = settings.hours.end,
                    removeCallLog = settings.removeCallLog,
                ) to Triple(setup.results(), setup.templates(), setup.dncCount())
            }
            val (results, templates, dnc) = lists
            _state.update {
                it.copy(
                    calling = calling,
                    results = results,
                    templates = templates,
                    dncCount = dnc,
                )
            }
        }
    }

    /**
     * Switching pages clears every dialog target and message. Opening the DNC page also searches
     * with the kept query, so the list is filled on arrival.
     */
    fun open(page: SettingsPage) {
        _state.update {
            it.copy(
                page = page, renaming = null, editing = null,
                deleting = null, unblocking = null, error = null, saved = null,
            )
        }
        if (page == SettingsPage.DNC) dncSearch(_state.value.dncQuery)
    }

    fun back() = open(SettingsPage.MAIN)

    fun clearSaved() = _state.update { it.copy(error = null, saved = null) }

    // ---- Busy-guarded change, then re-read the lists and report the outcome ----

    private fun change(
        saved: String?,
        then: () -> Unit = {},
        block: () -> Unit,
    ) {
        // A second change while one is running is dropped, not queued.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, error = null, saved = null) }
        viewModelScope.launch {
            val error = try {
                Graph.local { block() }
                null
            } catch (problem: SoloProblem) {
                problem.message
            } catch (e: Exception) {
                "Could not save. Try again."
            }
            val (results, templates, dnc) = Graph.local {
                Triple(setup.results(), setup.templates(), setup.dncCount())
            }
            _state.update {
                it.copy(
                    results = results, templates = templates, dncCount = dnc,
                    busy = false, error = error, saved = if (error == null) saved else null,
                )
            }
            // then runs only on success and after busy is cleared, so a failed save keeps its
            // dialog open with the error showing.
            if (error == null) then()
        }
    }

    // ---- Calling --------------------------------------------------------------

    fun editCalling(f: CallingForm) = _state.update { it.copy(calling = f, error = null, saved = null) }

    fun saveCalling(onSaved: () -> Unit) {
        // Numbers that don't parse, such as a blank field or "1a", are passed to saveCalling as
        // null.
        val f = _state.value.calling ?: return
        change("Calling settings saved.", onSaved) {
            setup.saveCalling(
                retryMinutes = f.retry.trim().toIntOrNull(),
                maxAttempts = f.attempts.trim().toIntOrNull(),
                hoursOn = f.hoursOn,
                start = f.start,
                end = f.end,
                removeCallLog = f.removeCallLog,
            )
        }
    }

    // ---- Call results ---------------------------------------------------------

    fun rename(r: ResultLabel?) = _state.update { it.copy(renaming = r, error = null, saved = null) }
    fun saveRename(label: String) {
        val target = _state.value.renaming ?: return
        change("Saved.", then = { _state.update { it.copy(renaming = null) } }) {
            setup.renameResult(target.code, label)
        }
    }

    /**
     * Sends the opposite of the shown flag on the row the user saw, and sets no saved message.
     */
    fun toggleShown(r: ResultLabel) =
        change(saved = null) { setup.showResult(r.code, !r.shown) }

    fun move(r: ResultLabel, up: Boolean) =
        change(saved = null) { setup.moveResult(r.code, up) }

    // ---- Messages -------------------------------------------------------------

    fun editTemplate(t: TemplateEdit?) = _state.update { it.copy(editing = t, error = null, saved = null) }
    fun saveTemplate(text: String) {
        val target = _state.value.editing ?: return
        change("Message saved.", then = { _state.update { it.copy(editing = null) } }) {
            setup.saveTemplate(target.id, text)
        }
    }

    fun askDelete(t: WaTemplate?) = _state.update { it.copy(deleting = t, error = null, saved = null) }
    fun deleteTemplate() {
        val target = _state.value.deleting ?: return
        change("Message deleted.", then = { _state.update { it.copy(deleting = null) } }) {
            setup.deleteTemplate(target.id)
        }
    }

    fun makeDefault(t: WaTemplate) =
        change("Default message changed.") { setup.makeDefault(t.id) }

    // ---- Do not call ----------------------------------------------------------

    fun dncSearch(q: String) {
        _state.update { it.copy(dncQuery = q) }
        viewModelScope.launch {
            val list = Graph.local { setup.dnc(q) }
            // Drop results that belong to an older query.
            _state.update { if (it.dncQuery == q) it.copy(dnc = list) else it }
        }
    }

    fun addDnc(phone: String, note: String, clear: () -> Unit) {
        // After adding, clear runs and the list is searched again with the current query, because
        // change re-reads only the count and not the Do not call list.
        change("Added to Do not call.", then = {
            clear()
            dncSearch(_state.value.dncQuery)
        }) { setup.addDnc(phone, note) }
    }

    fun askUnblock(n: DncNumber?) = _state.update { it.copy(unblocking = n, error = null, saved = null) }
    fun unblock() {
        // The number is removed by its phone field, and the list is then refreshed the same way as
        // after an add.
        val target = _state.value.unblocking ?: return
        change("Removed from Do not call.", then = {
            _state.update { it.copy(unblocking = null) }
            dncSearch(_state.value.dncQuery)
        }) { setup.removeDnc(target.phone) }
    }
}
