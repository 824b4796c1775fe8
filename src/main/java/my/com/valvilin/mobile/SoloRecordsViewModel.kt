/*
 * Holds three separate pieces of the Records screen as state flows: follow-ups, a paged call list
 * and a report for a date range. Each load runs on the view model scope through Graph.local. The
 * call list and report first save the requested filter or range and mark themselves loading, then
 * drop the result if a newer request has replaced it by the time it arrives. refreshAll reloads
 * only the sections that have already been shown.
 */
package my.com.valvilin.mobile

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import my.com.valvilin.mobile.local.CallFilter
import my.com.valvilin.mobile.local.FollowUps
import my.com.valvilin.mobile.local.LocalBackend
import my.com.valvilin.mobile.local.SoloReports

/**
 * Solo mode Records screen. Reads from the open [LocalBackend]; results apply only while their filter is still current.
 */
class SoloRecordsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Construction throws IllegalStateException when no solo backend is open.
     */
    private val backend: LocalBackend = Graph.soloBackend ?: error("Solo file not open")
    private val reports: SoloReports = backend.reports

    private val _followUps = MutableStateFlow<FollowUps?>(null)
    val followUps: StateFlow<FollowUps?> = _followUps.asStateFlow()

    /**
     * The call filter and the report both start with the backend's current day as both ends of the
     * range.
     */
    private val _calls = MutableStateFlow(CallsState(filter = CallFilter(backend.day(), backend.day())))
    val calls: StateFlow<CallsState> = _calls.asStateFlow()

    private val _report = MutableStateFlow(ReportState(from = backend.day(), to = backend.day()))
    val report: StateFlow<ReportState> = _report.asStateFlow()

    fun today(): LocalDate = backend.day()

    fun refreshFollowUps() = viewModelScope.launch {
        _followUps.value = Graph.local { reports.followUps() }
    }

    fun showCalls(f: CallFilter = _calls.value.filter) {
        // An inverted range collapses to a single day, so from 5 May to 3 May becomes 5 May to 5
        // May.
        val filter = if (f.to.isBefore(f.from)) f.copy(to = f.from) else f
        _calls.update { it.copy(filter = filter, loading = true) }
        viewModelScope.launch {
            val (page, choices) = Graph.local { reports.calls(filter) to reports.resultChoices() }
            // The filter captured above is compared with the current one, so a page is discarded
            // if showCalls ran again in the meantime.
            _calls.update { current ->
                if (current.filter != filter) current
                else current.copy(results = choices, calls = page.calls, total = page.total, loading = false)
            }
        }
    }

    fun moreCalls() {
        val current = _calls.value
        val rows = current.calls ?: return
        // Paging stops while a load is running or once every row is loaded, for example 40 of 40;
        // a null list means showCalls has not loaded anything yet.
        if (current.loading || rows.size >= current.total) return
        _calls.update { it.copy(loading = true) }
        viewModelScope.launch {
            // The offset is the loaded row count, so the new page follows on from the rows already
            // shown.
            val page = Graph.local { reports.calls(current.filter, rows.size) }
            _calls.update { state ->
                if (state.filter != current.filter) state
                else state.copy(calls = rows + page.calls, total = page.total, loading = false)
            }
        }
    }

    fun showReport(from: LocalDate = _report.value.from, to: LocalDate = _report.value.to) {
        // The same one-day clamp as showCalls applies here. Clearing notice and error removes any
        // old save message.
        val clampedTo = if (to.isBefore(from)) from else to
        _report.update { it.copy(from = from, to = clampedTo, loading = true, saved = null, error = null) }
        viewModelScope.launch {
            val figures = Graph.local { reports.report(from, clampedTo) }
            _report.update { current ->
                if (current.from != from || current.to != clampedTo) current
                else current.copy(figures = figures, loading = false)
            }
        }
    }

    fun quick(q: QuickRange) {
        val (from, to) = q.dates(today())
        showReport(from, to)
    }

    fun csvName(value: ReportState = _report.value): String {
        return "my-report_${value.from}_to_${value.to}.csv"
    }

    fun saveCsv(uri: Uri?) {
        if (uri == null) return
        // The range is captured now, so the file matches the report that was showing when the save
        // began.
        val current = _report.value
        viewModelScope.launch {
            try {
                Graph.local {
                    val csv = reports.csv(current.from, current.to)
                    getApplication<Application>().contentResolver.openOutputStream(uri, "wt")!!
                        .use { it.write(csv.toByteArray()) }
                }
                _report.update { it.copy(saved = "Saved: ${csvName(current)}", error = null) }
            } catch (_: Exception) {
                // Any failure lands here and shows one fixed message, including the
                // NullPointerException that !! throws when no stream opens.
                _report.update { it.copy(saved = null, error = "Could not save the file. Try again.") }
            }
        }
    }

    fun refreshAll() {
        refreshFollowUps()
        if (_calls.value.calls != null) showCalls()
        if (_report.value.figures != null) showReport()
    }
}
