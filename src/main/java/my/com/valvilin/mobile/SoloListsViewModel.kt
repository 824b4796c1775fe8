/*
 * Holds the state of the hub screen for the open solo file: the saved lists, the customers and
 * import history of one open list, and at most one dialog, add form, import form or customer page
 * at a time. All of it lives in one ListsState flow, and every change is a `_state.update` with
 * `copy`, so coroutines that finish out of order each apply their change to the latest value. The
 * usual path is that an action marks a dialog or form busy, a coroutine calls the backend through
 * `Graph.local`, and success closes the form, sets the `saved` line, bumps `changes` and calls
 * `refresh`. Creating a list can carry a pending add or import form, which opens on the new list
 * once it exists. WhatsApp requests go out on their own flow until `whatsappDone` clears them.
 */
package my.com.valvilin.mobile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import my.com.valvilin.mobile.calling.ContactsReader
import my.com.valvilin.mobile.local.NewCustomer
import my.com.valvilin.mobile.local.SoloList
import my.com.valvilin.mobile.rules.ContactRules
import my.com.valvilin.mobile.rules.FieldInput
import my.com.valvilin.mobile.rules.FieldRules
import my.com.valvilin.mobile.rules.SearchRules
import my.com.valvilin.mobile.ui.importLineText

/**
 * What is open on the hub: the lists on the solo file, the customers
 * of the open one, and anything being added, imported, renamed or deleted.
 */
class SoloListsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Read once at construction. If no solo backend is set, `error` throws here, so this view
     * model can only be created while a solo file is open.
     */
    private val backend =
        Graph.soloBackend ?: error("Solo file not open")
    internal val data = backend.lists

    /**
     * Every reader and writer goes through `update`, which applies the change to the current
     * value, so a change made while a coroutine was suspended is not overwritten.
     */
    internal val _state = MutableStateFlow(ListsState())
    val state = _state.asStateFlow()

    /** Counts the edits made here. */
    private val _changes = MutableStateFlow(0)
    val changes = _changes.asStateFlow()

    /**
     * Non-null while a WhatsApp message is waiting to be opened. `whatsappDone` sets it back to
     * null.
     */
    private val _whatsapp = MutableStateFlow<AppViewModel.WhatsAppRequest?>(null)
    val whatsapp = _whatsapp.asStateFlow()

    /**
     * No list is open at start, so the first refresh loads only the lists.
     */
    init { refresh() }

    internal fun changed() {
        // Bumped only after a create, rename, delete, add, import or customer save succeeds.
        _changes.update { it + 1 }
    }

    /** The confirmation line has been shown. */
    fun clearSaved() {
        _state.update { if (it.saved == null) it else it.copy(saved = null) }
    }

    /** Re-reads the lists, and the customers and imports of the open one. */
    fun refresh() = viewModelScope.launch {
        // The snapshot is taken before any suspension, so the open list and the query used are the
        // ones current when refresh began.
        val s = _state.value
        val lists = Graph.local { data.lists() }
        // The open list is matched by id against the fresh rows, so a rename shows the new name.
        // If the list was deleted, `open` becomes null and its customers and imports are cleared
        // below.
        val open = s.open?.let { o -> lists.firstOrNull { it.id == o.id } }
        val customers = open?.let {
            Graph.local { data.customers(open.id, s.query) }
        }
        val imports = open?.let { importLines(open.id) }
        // When a list is open but its customer read gives null, the customers already shown are
        // kept rather than blanked. A list opened or closed, or a search typed, during the read
        // keeps its own state; only the lists are renewed.
        _state.update {
            if (it.open?.id != s.open?.id || it.query != s.query) it.copy(lists = lists) else it.copy(
                lists = lists,
                open = open,
                customers = customers ?: if (open == null) null else it.customers,
                imports = imports ?: emptyList()
            )
        }
    }

    /**
     * Formats as day then short month, for example "5 Mar", with English month names whatever the
     * phone's language.
     */
    private val day =
        DateTimeFormatter.ofPattern("d MMM", Locale.US)

    /** One line of text per import into the list. */
    private suspend fun importLines(listId: Long): List<String> =
        Graph.local { backend.imports.importsOf(listId) }.map { i ->
            val date = Instant.ofEpochMilli(i.finishedAt)
                .atZone(ZoneId.of("Asia/Kuala_Lumpur"))
                .format(day)
            // `finishedAt` is in epoch milliseconds and is read in Kuala Lumpur time (UTC+8)
            // whatever the phone's zone, so an import finished at 20:00 UTC shows the following
            // day.
            importLineText(i.added, i.rowsInFile, i.fileName, date)
        }

    /** Something was imported into [listId]: rebuild, open it and show [line]. */
    fun imported(listId: Long, line: String) = viewModelScope.launch {
        // Every form and the customer page are closed first, whether or not the list is found
        // below.
        val lists = Graph.local { data.lists() }
        _state.update {
            it.copy(
                lists = lists,
                adding = null,
                importing = null,
                page = null
            )
        }
        changed()
        // If the imported list is not among the fresh rows, nothing is opened and no confirmation
        // line is shown.
        val list = lists.firstOrNull { it.id == listId } ?: return@launch
        // `saved` is set before `openList` with `keepSaved`, because `openList` would otherwise
        // clear it.
        _state.update { it.copy(saved = line) }
        openList(list, keepSaved = true)
    }

    /**
     * Runs one task at a time. A call made while `busy` is set is dropped, not queued. An
     * exception's message goes to `error`, which may be null, and `busy` is always cleared in
     * `finally`. Only `openCustomer` uses it.
     */
    private fun work(block: suspend () -> Unit) {
        if (_state.value.busy) return
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                block()
            } catch (e: Exception) {
                _state.update { it.copy(error = e.message) }
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }

    fun openList(list: SoloList, keepSaved: Boolean = false) {
        // Setting `customers` to null marks them as not loaded yet, which differs from an empty
        // result. The query and imports are reset so nothing from the previous list shows.
        _state.update {
            it.copy(
                open = list,
                query = "",
                customers = null,
                imports = emptyList(),
                error = null,
                saved = if (keepSaved) it.saved else null
            )
        }
        // `search` reads `open` from the state just set, so it loads this list's customers with an
        // empty query.
        search("")
        viewModelScope.launch {
            val lines = importLines(list.id)
            _state.update {
                // The import lines are dropped if another list was opened or the list closed while
                // they were read.
                if (it.open?.id == list.id) it.copy(
                    imports = lines
                )
                else it
            }
        }
    }

    fun listError(why: String) = _state.update {
        // `saved` is cleared so a confirmation and an error never show together.
        it.copy(error = why, saved = null)
    }

    /** Back to the lists themselves. */
    fun closeList() = _state.update {
        // Resets the same fields `openList` does. Open forms, dialogs and the customer page are
        // left as they are.
        it.copy(
            open = null,
            query = "",
            customers = null,
            imports = emptyList(),
            error = null,
            saved = null
        )
    }

    fun search(query: String) {
        // With no list open the search is ignored, and the query is not stored.
        val list = _state.value.open ?: return
        _state.update { it.copy(query = query) }
        // Only the answer for the current query is kept: two searches may resolve out of order.
        viewModelScope.launch {
            val customers =
                Graph.local { data.customers(list.id, query) }
            _state.update {
                // Both the list id and the query must still match. For example, if "ab" is typed
                // and then "abc", and the "ab" answer arrives last, it is discarded.
                if (it.open?.id == list.id && it.query == query) it.copy(
                    customers = customers
                )
                else it
            }
        }
    }

    fun newList(then: Form? = null) = _state.update {
        // `then` travels with the New dialog. `openForm` also stores it in `pendingForm`, which
        // `useNewList` uses once the list is created.
        it.copy(dialog = ListDialog.New(then), saved = null)
    }

    /** The form to open on the new list once it is made. */
    private var pendingForm: Form? = null

    fun renameList(list: SoloList) = _state.update {
        it.copy(dialog = ListDialog.Rename(list), saved = null)
    }
    fun closeDialog() {
        // A dialog that is saving cannot be closed. Clearing `pendingForm` stops a later list
        // creation from opening a form that was given up.
        _state.value.dialog?.let { if (it.busy) return }
        pendingForm = null
        _state.update { it.copy(dialog = null) }
    }

    fun deleteList(list: SoloList) = viewModelScope.launch {
        // The dialog appears only after the count has been read, and that count is shown on it.
        val counts =
            Graph.local { data.deleteCounts(list.id) }
        _state.update {
            it.copy(
                dialog = ListDialog.Delete(list, counts),
                saved = null
            )
        }
    }

    /** Name for the new or renamed list; unused for a delete. */
    fun confirmDialog(name: String = "") {
        // The dialog is captured before launch, and the branches below use that captured copy.
        // Marking it busy first makes a second confirm, and `closeDialog`, do nothing until the
        // result is in.
        val dialog = _state.value.dialog ?: return
        if (dialog.busy) return
        _state.update {
            it.copy(
                dialog = when (dialog) {
                    is ListDialog.New -> dialog.copy(busy = true, error = null)
                    is ListDialog.Rename -> dialog.copy(busy = true, error = null)
                    is ListDialog.Delete -> dialog.copy(busy = true, error = null)
                }
            )
        }
        // The work itself, with its error handling, is the confirmDialog(d, name) extension.
        viewModelScope.launch { confirmDialog(dialog, name) }
    }

    /** A list was just made: pick it on the open form, then open [pendingForm] on it. */
    internal fun useNewList(id: Long) {
        _state.update {
            // An open add form is preferred. The import form gets the new list only when no add
            // form is open.
            when {
                it.adding != null -> it.copy(
                    adding = it.adding.copy(
                        listId = id,
                        error = null
                    )
                )
                it.importing != null -> it.copy(
                    importing = it.importing.copy(
                        listId = id,
                        error = null
                    )
                )
                else -> it
            }
        }
        pendingForm?.let { form ->
            pendingForm = null
            open(form, id)
        }
    }

    private fun open(
        form: Form,
        listId: Long?
    ) = _state.update {
        when (form) {
            Form.ADD -> it.copy(
                adding = AddState(listId),
                saved = null
            )
            // `contactsAllowed` is true when contact access is already granted and null otherwise,
            // never false here. False comes only through `contactsAllowed(false)`.
            Form.IMPORT -> it.copy(
                importing = ImportState(
                    listId,
                    allowed = true.takeIf {
                        ContactsReader.allowed(
                            getApplication<Application>()
                        )
                    }
                ),
                saved = null
            )
        }
    }

    private fun openForm(
        form: Form
    ) {
        val current = _state.value
        // No list yet: make one here, and carry the form through on it. There
        // is nowhere to file a customer until there is a list to file under.
        if (current.lists?.isEmpty() == true) {
            pendingForm = form
            newList(form)
            return
        }
        // The list you have open; else the only one there is.
        open(
            form,
            listId = current.open?.id
                ?: current.lists?.singleOrNull()?.id
        )
    }

    fun openAdd() = openForm(Form.ADD)
    fun closeAdd() = _state.update {
        // A form that is saving cannot be closed.
        it.copy(adding = if (it.adding?.busy == true) it.adding else null)
    }
    fun pickList(id: Long) = _state.update {
        it.copy(adding = it.adding?.copy(listId = id, error = null))
    }

    /** [again] keeps the sheet open, with the list still picked. */
    fun add(
        name: String,
        phone: String,
        product: String,
        notes: String,
        again: Boolean,
        onSaved: () -> Unit
    ) {
        // The form as it was at the start is captured. On success or failure the new form state is
        // built from this copy.
        val a = _state.value.adding ?: return
        if (a.busy) return
        _state.update {
            it.copy(adding = a.copy(busy = true, error = null))
        }
        viewModelScope.launch {
            try {
                Graph.local {
                    data.addCustomer(
                        NewCustomer(
                            a.listId,
                            name,
                            phone,
                            product,
                            notes
                        )
                    )
                }
                _state.update {
                    // With `again`, the form returns to its captured state with busy cleared, so
                    // the picked list and a cleared error carry over to the next customer.
                    it.copy(
                        adding = if (again) a.copy(
                            busy = false,
                            error = null
                        ) else null,
                        saved = "${name.trim()} added."
                    )
                }
                changed()
                // `onSaved` runs after the confirmation is set and before the re-read starts.
                onSaved()
                refresh()
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        adding = a.copy(
                            busy = false,
                            error = e.message
                                ?: "Could not add. Try again."
                        )
                    )
                }
            }
        }
    }

    fun openImport() = openForm(Form.IMPORT)
    fun closeImport() = _state.update {
        it.copy(importing = if (it.importing?.busy == true) it.importing else null)
    }

    private fun imp(
        change: (ImportState) -> ImportState
    ) = _state.update {
        it.copy(importing = it.importing?.let(change))
    }

    fun contactsAllowed(allowed: Boolean) {
        // The choice is recorded even when access is refused. Contacts are read only when it is
        // granted.
        imp { it.copy(allowed = allowed, error = null) }
        if (!allowed) return
        viewModelScope.launch {
            try {
                // The phone's contacts, and the numbers already on the file.
                val (rows, known) = Graph.local {
                    // The phone's contacts and the numbers already known are read in one
                    // `Graph.local` call, so both are present or neither is.
                    ContactRules.rows(ContactsReader.read(getApplication<Application>())) to data.knownNumbers()
                }
                imp {
                    it.copy(
                        rows = rows,
                        known = known
                    )
                }
            } catch (_: Exception) {
                imp {
                    // A failed read leaves an empty list rather than null, together with the
                    // error.
                    it.copy(
                        rows = emptyList(),
                        error = "Could not read the contacts. Try again."
                    )
                }
            }
        }
    }

    fun importPickList(id: Long) = imp { it.copy(listId = id, error = null) }
    fun importSearch(q: String) = imp { it.copy(query = q) }
    fun importLabel(label: String?) = imp { it.copy(label = label) }
    fun toggleContact(phone: String) = imp {
        // Tapping a selected number removes it; tapping another adds it.
        it.copy(selected = if (phone in it.selected) it.selected - phone else it.selected + phone)
    }
    fun selectAllShown(on: Boolean) = imp {
        // Only the numbers in `shown` are added or removed. Selections that are not shown stay as
        // they were.
        val shown = it.shown.map { r -> r.phone }.toSet()
        it.copy(selected = if (on) it.selected + shown else it.selected - shown)
    }

    fun importSelected() {
        val im = _state.value.importing ?: return
        if (im.busy) return
        // Selected numbers that are no longer among the rows are left out. Each contact is sent as
        // a name and phone pair.
        val contacts = im.rows.orEmpty()
            .filter { it.phone in im.selected }
            .map { it.name to it.phone }
        imp { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                val result = Graph.local {
                    data.importContacts(im.listId, contacts)
                }
                // The list is looked up from the state before the import is cleared, so it names
                // the list the contacts went to.
                val list = _state.value.lists
                    ?.firstOrNull { it.id == im.listId }
                _state.update {
                    it.copy(
                        importing = null,
                        saved = result.text()
                    )
                }
                changed()
                // Land on the list the contacts went to.
                if (list != null && _state.value.open?.id != list.id) openList(
                    list,
                    keepSaved = true
                )
                refresh()
            } catch (e: Exception) {
                imp {
                    it.copy(
                        busy = false,
                        error = e.message
                            ?: "Could not add. Try again."
                    )
                }
            }
        }
    }

    // — a customer's page —

    fun openCustomer(id: Long) = work {
        // Goes through `work`, so a second tap while a card is loading is ignored. Each opening
        // gets a fresh `requestId`, and `saveCustomerCall` receives it.
        val card = backend.customer(id)
        _state.update {
            it.copy(
                page = SearchState(
                    card = card,
                    requestId = UUID.randomUUID().toString()
                ),
                saved = null
            )
        }
    }

    fun closeCustomer() = _state.update {
        // A page that is saving cannot be closed.
        it.copy(page = if (it.page?.busy == true) it.page else null)
    }

    fun saveCustomer(
        code: String?,
        notes: String,
        callbackAt: Instant?,
        fields: Map<String, FieldInput>
    ) {
        val page = _state.value.page ?: return
        val card = page.card ?: return
        val requestId = page.requestId ?: return
        if (page.busy) return

        // A do-not-call customer, or an empty result, saves the note only.
        val noteOnly = card.dnc || code == ""
        val result =
            card.lead.results.firstOrNull { it.code == code }
        // `saveProblem` is checked first, with an empty code when only a note is saved. Field
        // problems are checked only when that finds nothing and more than the note is saved, and
        // they are joined with ". ". For example, "A" and "B" become "A. B".
        val error = SearchRules.saveProblem(
            if (noteOnly) "" else code,
            result?.status, notes, callbackAt, Instant.now()
        ) ?: if (noteOnly) null
        else FieldRules.problems(
            card.lead.fields, fields, result?.status
        ).takeIf { it.isNotEmpty() }?.joinToString(". ")

        if (error != null) {
            pageError(error)
            return
        }

        // The page captured above is the one restored on failure, with busy cleared and the error
        // set.
        _state.update { it.copy(page = page.copy(busy = true, error = null)) }
        viewModelScope.launch {
            try {
                val callback =
                    callbackAt?.toString()?.takeIf {
                        !noteOnly && result?.status == "callback"
                    }
                // When only a note is saved, the code and field changes are sent as null and only
                // the notes go through.
                backend.saveCustomerCall(
                    requestId,
                    card.lead.id,
                    code?.takeUnless { noteOnly },
                    notes,
                    callback,
                    FieldRules.changes(card.lead.fields, fields)
                        .takeUnless { noteOnly }
                )
                _state.update {
                    it.copy(
                        page = null,
                        saved = "Saved for ${card.lead.name ?: "the customer"}."
                    )
                }
                changed()
                refresh()
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        page = page.copy(
                            busy = false,
                            error = e.message
                                ?: "Could not save. Try again."
                        )
                    )
                }
            }
        }
    }

    fun pageError(why: String?) = _state.update {
        // Also clears `busy`. It does nothing when no page is open.
        it.copy(page = it.page?.copy(busy = false, error = why))
    }

    /** "Call" was tapped on the page: the page closes. */
    fun calledFromPage() = _state.update { it.copy(page = null) }

    /** Ask for a message to open in WhatsApp, and say why if it can't be opened. */
    fun whatsapp(customerId: Long) = viewModelScope.launch {
        // Any failure while asking is treated as no suggestion, and the generic message is shown.
        val suggested = runCatching {
            Graph.local { backend.whatsappFor(customerId) }
        }.getOrNull()
        val number = suggested?.phone
        val text = suggested?.text
        // Both a number and a text are needed. Otherwise the backend's `refused` reason is shown
        // on the page if it gave one.
        if (number != null && text != null) _whatsapp.value =
            AppViewModel.WhatsAppRequest(
                number,
                text
            )
        else pageError(
            suggested?.refused
                ?: "WhatsApp can't be opened for this customer."
        )
    }

    fun whatsappDone(problem: String?) {
        // The request is cleared before any problem is shown, so the same message is not opened
        // twice.
        _whatsapp.value = null
        problem?.let(::pageError)
    }
}
