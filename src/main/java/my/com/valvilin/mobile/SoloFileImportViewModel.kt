/*
 * Drives a file import through the FileImport stages. A picked or shared file is copied into the
 * app's own folder (IncomingFiles), checked (FileCheck), its sheet chosen when a workbook has
 * several, scanned once (ImportScan), its columns guessed (ImportColumns) and the limits and a
 * preview worked out. Confirm edits only the map and the target list; import runs SoloImport with
 * Graph.importing set, and Done holds the result until the screen is closed. The copied file is
 * deleted when the import is closed.
 */
package my.com.valvilin.mobile

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import my.com.valvilin.mobile.imports.ColumnMap
import my.com.valvilin.mobile.imports.Field
import my.com.valvilin.mobile.imports.FileCheck
import my.com.valvilin.mobile.imports.FileKind
import my.com.valvilin.mobile.imports.ImportColumns
import my.com.valvilin.mobile.imports.ImportLimits
import my.com.valvilin.mobile.imports.ImportPreview
import my.com.valvilin.mobile.imports.ImportProblem
import my.com.valvilin.mobile.imports.ImportScan
import my.com.valvilin.mobile.imports.ImportSource
import my.com.valvilin.mobile.imports.IncomingFile
import my.com.valvilin.mobile.imports.IncomingFiles
import my.com.valvilin.mobile.imports.XlsxSheet
import my.com.valvilin.mobile.local.ImportRequest
import my.com.valvilin.mobile.local.ImportResult

/** The import of one CSV or .xlsx file into the open Solo file; null state while none is open. */
class SoloFileImportViewModel(app: Application) : AndroidViewModel(app) {
    private val backend = Graph.soloBackend ?: error("Solo file not open")

    private val _state = MutableStateFlow<FileImport?>(null)
    val state = _state.asStateFlow()

    private var file: IncomingFile? = null
    private var kind = FileKind.CSV
    private var sheet: XlsxSheet? = null
    private var onPhone = 0
    private var job: Job? = null
    @Volatile private var stop = false

    /** A file picked on the phone: copied in first, then opened. */
    fun open(uri: Uri) {
        val app = getApplication<Application>()
        _state.value = FileImport.Reading(IncomingFiles.nameOf(app, uri))
        job = viewModelScope.launch { open(Graph.local { IncomingFiles.copy(app, uri) }) }
    }

    /** A file shared to the app, or one just copied in. */
    fun open(f: IncomingFile) {
        file?.let { if (it != f) it.delete() }
        file = f
        sheet = null
        val problem = f.problem
        if (problem != null || f.file == null) {
            _state.value = FileImport.Problem(f.name, problem?.title ?: "Can't import this file",
                problem?.message ?: FileCheck.NOT_A_SHEET)
            return
        }
        reading {
            kind = FileCheck.kind(f.file)
            val sheets = ImportSource.sheets(f.file, kind)
            if (sheets.size > 1) _state.value = FileImport.Sheets(f.name, sheets) else scan(sheets.firstOrNull())
        }
    }

    fun pickSheet(s: XlsxSheet) = reading { scan(s) }

    /** Runs [block] off the main thread while Reading shows; a failure becomes Problem. */
    private fun reading(block: suspend () -> Unit) {
        val name = file?.name ?: return
        _state.value = FileImport.Reading(name)
        job = viewModelScope.launch {
            try {
                Graph.local { block() }
            } catch (e: ImportProblem) {
                _state.value = FileImport.Problem(name, e.title, e.message ?: "")
            } catch (e: Exception) {
                ensureActive()
                _state.value = FileImport.Problem(name, "Can't import this file", "This file can't be read. Save it again, then try once more.")
            }
        }
    }

    private suspend fun scan(s: XlsxSheet?) {
        val name = file!!.name
        sheet = s
        val scope = kotlin.coroutines.coroutineContext
        val scan = ImportScan.scan(ImportSource(file!!.file!!, kind, s).open()) { n ->
            scope.ensureActive()
            _state.value = FileImport.Reading(name, n)
        }
        onPhone = backend.lists.customerCount()
        val map = ImportColumns.guess(scan.first)
        scope.ensureActive()
        _state.value = confirm(FileImport.Confirm(name, s?.name, scan, map, ImportLimits.check(0, 0), emptyList(),
            newList = true, listName = ImportPreview.listName(name), listId = null), map)
    }

    /** [c] with [map], and the limits and preview that go with it. */
    private fun confirm(c: FileImport.Confirm, map: ColumnMap) = c.copy(
        map = map, check = ImportLimits.check(c.scan.dataRows(map), onPhone),
        preview = ImportPreview.rows(c.scan, map), error = null,
    )

    private fun edit(change: (FileImport.Confirm) -> FileImport.Confirm) =
        _state.update { if (it is FileImport.Confirm) change(it) else it }

    fun headings(on: Boolean) = edit { confirm(it, ImportColumns.guess(it.scan.first, headings = on)) }
    fun pick(f: Field, column: Int?) = edit { confirm(it, it.map.with(f, column)) }
    fun newList(on: Boolean) = edit { it.copy(newList = on, error = null) }
    fun listName(name: String) = edit { it.copy(listName = name, error = null) }
    fun pickList(id: Long) = edit { it.copy(newList = false, listId = id, error = null) }

    fun import() {
        val c = _state.value as? FileImport.Confirm ?: return
        val f = file?.file ?: return
        val listId = c.listId
        val why = when {
            !c.phonePicked -> "Pick the column that holds the phone numbers."
            !c.newList && listId == null -> "Pick a list, or add to a new one."
            else -> null
        }
        if (why != null) return edit { it.copy(error = why) }
        val request = ImportRequest(
            c.fileName, c.sheet, c.map, c.dataRows, c.check.rowsToRead,
            listId = listId.takeUnless { c.newList }, newListName = c.listName.takeIf { c.newList },
            skippedOut = File(Graph.exportDir(), "skipped-rows.csv"),
        )
        stop = false
        Graph.importing = true
        _state.value = FileImport.Running(c.fileName, 0, c.check.rowsToRead)
        val started = System.currentTimeMillis()
        job = viewModelScope.launch {
            try {
                val result = Graph.local {
                    backend.imports.run(request, ImportSource(f, kind, sheet).open(), stop = { stop }) { n ->
                        _state.update { if (it is FileImport.Running) it.copy(done = n) else it }
                    }
                }
                _state.value = FileImport.Done(result, tookMs = System.currentTimeMillis() - started)
            } catch (e: Exception) {
                // Stopped or refused (a list name in use, the list deleted): back to the choices.
                _state.value = c.copy(error = e.message ?: "Could not import. Try again.")
            } finally {
                Graph.importing = false
            }
        }
    }

    fun askStop() = _state.update { if (it is FileImport.Running && !it.stopping) it.copy(asking = true) else it }
    fun keepGoing() = _state.update { if (it is FileImport.Running) it.copy(asking = false) else it }
    fun confirmStop() {
        stop = true
        _state.update { if (it is FileImport.Running) it.copy(asking = false, stopping = true) else it }
    }

    /** Writes the skipped rows of the finished import to [uri]. */
    fun saveSkipped(uri: Uri) {
        val done = _state.value as? FileImport.Done ?: return
        val from = done.result.skippedFile ?: return
        viewModelScope.launch {
            val saved = runCatching {
                Graph.local {
                    getApplication<Application>().contentResolver.openOutputStream(uri)!!.use { out -> from.inputStream().use { it.copyTo(out) } }
                }
            }.fold({ "Skipped rows saved." }, { "Could not save the file. Try again." })
            _state.update { if (it is FileImport.Done) it.copy(saved = saved) else it }
        }
    }

    /** The finished import, for [then] (the Lists tab opens its list), then closes. */
    fun done(then: (ImportResult) -> Unit) {
        val done = _state.value as? FileImport.Done
        close()
        done?.let { then(it.result) }
    }

    /** Leaves the import (Cancel, OK): a running one is not closed here, Stop asks first. */
    fun close() {
        if (_state.value is FileImport.Running) return
        job?.cancel()
        job = null
        file?.delete()
        file = null
        _state.value = null
    }
}
