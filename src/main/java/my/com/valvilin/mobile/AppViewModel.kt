/*
 * The calling screen's model, for a Team agent (over the company's server) and, as
 * SoloCallViewModel, for a Solo user (over the phone's Solo file). One UiState flow moves between
 * loading, not configured, login, new password, load failed and Home, whose CallPhase walks
 * through offer, dialling, on the phone, result and waiting. Search, WhatsApp, setup and the
 * Solo calling list have flows of their own. The work itself sits in the helpers beside this file
 * (performAct, searchingWork, chooseCustomer, waitingWork, retryItemWork, the collectors); this
 * class joins them. Stale lead copies in call phases and open search cards are replaced only when
 * ids match and nothing is saving or busy.
 */
package my.com.valvilin.mobile

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import my.com.valvilin.mobile.calling.CallingService
import my.com.valvilin.mobile.calling.Dialer
import my.com.valvilin.mobile.calling.EndedCall
import my.com.valvilin.mobile.calling.PhonePermissions
import my.com.valvilin.mobile.calling.Sim
import my.com.valvilin.mobile.data.ApiException
import my.com.valvilin.mobile.data.CallingBackend
import my.com.valvilin.mobile.data.CustomerCard
import my.com.valvilin.mobile.data.Lead
import my.com.valvilin.mobile.data.LoginId
import my.com.valvilin.mobile.data.MobileSession
import my.com.valvilin.mobile.data.NetworkException
import my.com.valvilin.mobile.data.NotSignedInException
import my.com.valvilin.mobile.data.PauseReason
import my.com.valvilin.mobile.data.UpdateRule
import my.com.valvilin.mobile.data.VersionInfo
import my.com.valvilin.mobile.data.appJson
import my.com.valvilin.mobile.data.clockInPaused
import my.com.valvilin.mobile.local.CallingChoice
import my.com.valvilin.mobile.local.EndedPayload
import my.com.valvilin.mobile.local.LogRemovedPayload
import my.com.valvilin.mobile.local.Outbox
import my.com.valvilin.mobile.local.OutboxWorker
import my.com.valvilin.mobile.local.RetryRule
import my.com.valvilin.mobile.local.SavePayload
import my.com.valvilin.mobile.rules.AutoNext
import my.com.valvilin.mobile.rules.CallScreenRules
import my.com.valvilin.mobile.rules.FieldInput
import my.com.valvilin.mobile.rules.FieldRules
import my.com.valvilin.mobile.rules.PasswordRules
import my.com.valvilin.mobile.rules.ResultRules
import my.com.valvilin.mobile.rules.SearchRules

/** The calling screen's state and actions. */
open class AppViewModel(app: Application, val solo: Boolean) : AndroidViewModel(app) {
    /** The Team model, as the default view model factory makes it. */
    constructor(app: Application) : this(app, false)

    /** A chat to open in WhatsApp with [phone] and a prefilled [text]. */
    data class WhatsAppRequest(val phone: String, val text: String)

    private val store = Graph.store
    private val repo get() = Graph.repo

    internal val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** The search page; null while it is closed. */
    internal val _search = MutableStateFlow<SearchState?>(null)
    val search: StateFlow<SearchState?> = _search.asStateFlow()

    private val _whatsapp = MutableStateFlow<WhatsAppRequest?>(null)
    val whatsapp: StateFlow<WhatsAppRequest?> = _whatsapp.asStateFlow()

    val update: StateFlow<VersionInfo?> = Graph.update
    /** Results the server refused, for "Needs your attention". */
    val queue: StateFlow<List<Outbox.Item>> = Graph.queue

    /** Permissions a call still needs; the screen asks for them, then calls [permissionsAsked]. */
    private val _missing = MutableStateFlow<List<String>>(emptyList())
    val missing: StateFlow<List<String>> = _missing.asStateFlow()

    /** The SIMs to choose from before a call, while "Which SIM for work calls?" is asked. */
    private val _simAsk = MutableStateFlow<List<Sim>?>(null)
    val simAsk: StateFlow<List<Sim>?> = _simAsk.asStateFlow()

    /** The company removes calls from the log, but this phone doesn't allow it. */
    private val _logNotice = MutableStateFlow(false)
    val logNotice: StateFlow<Boolean> = _logNotice.asStateFlow()

    /** The phone setup page is open. */
    private val _setup = MutableStateFlow(false)
    val setup: StateFlow<Boolean> = _setup.asStateFlow()

    /** Solo: the calling list line, and today's (dialled, answered) calls. */
    private val _calling = MutableStateFlow<CallingChoice?>(null)
    val calling: StateFlow<CallingChoice?> = _calling.asStateFlow()
    private val _today = MutableStateFlow(0 to 0)
    val today: StateFlow<Pair<Int, Int>> = _today.asStateFlow()

    /** The countdown, the waiting re-check or the call being placed. */
    internal var timer: Job? = null
    /** The customer picked by hand, who gets no countdown. */
    internal var chosenId: Long? = null
    /** The countdown ran out while a call could not be placed: no more automatic steps. */
    internal var away = false
    private var shown = false
    private var inFront = true
    private var closed = false
    private val myRun = Graph.soloRun
    private var kept: MobileSession? = null

    /** The company's server, or the Solo file (which may be reopened, so it is read each time). */
    internal val backend: CallingBackend
        get() = if (solo) Graph.soloBackend ?: error("Your Solo data isn't open.") else repo

    init {
        if (!solo && store.server().isBlank()) _state.value = UiState.NotConfigured
        else if (!solo && !repo.hasStoredLogin) _state.value = UiState.Login(store.lastCompanyCode() ?: "")
        else retry()
        viewModelScope.launch { Graph.monitor.ended.collect(EndedCallCollector(this@AppViewModel)) }
        viewModelScope.launch { Graph.problem.collect(ProblemCollector(this@AppViewModel)) }
        viewModelScope.launch { Graph.sent.collect(OutboxCollector(this@AppViewModel)) }
        viewModelScope.launch { Graph.foreground.collect(RefreshCollector(this@AppViewModel)) }
        viewModelScope.launch { ticks().collect(ClockTickCollector(this@AppViewModel)) }
        viewModelScope.launch { statuses().collect(StatusCollector(this@AppViewModel)) }
        if (!solo) viewModelScope.launch {
            checkForUpdateQuietly()
            refreshQueueQuietly()
        }
    }

    override fun onCleared() {
        closed = true
        timer?.cancel()
    }

    // ---- what the helpers read ----

    /** This screen is still the current one (its mode, and in Solo its run). */
    internal fun active(): Boolean {
        val mode = Graph.mode.value ?: return false
        return CallScreenRules.current(solo, closed, mode, myRun, Graph.soloRun)
    }

    internal fun phase(): CallPhase = (state.value as? UiState.Home)?.phase ?: CallPhase.Idle

    internal fun session(): MobileSession? = (state.value as? UiState.Home)?.session

    internal fun offline(e: Exception): Boolean = e is NetworkException

    /** Takes the errors that end the Team session; true when taken. */
    internal suspend fun handle(e: Exception): Boolean {
        if (solo) return false
        when {
            e is NotSignedInException -> toLogin(e.message ?: "Please log in")
            e is ApiException && e.isReplacedByOtherPhone -> {
                repo.signOut()
                toLogin(e.message ?: "You signed in on another phone, so this phone was signed out.")
            }
            e is ApiException && e.isTempPassword -> {
                timer?.cancel()
                _state.value = UiState.SetPassword(repo.loginId)
            }
            else -> return false
        }
        return true
    }

    internal fun keepSession(s: MobileSession) {
        kept = s
        // The calling service runs while the agent is clocked in.
        if (s.status.clockedIn) CallingService.start(getApplication()) else CallingService.stop(getApplication())
        if (!solo && store.deviceId() == null) viewModelScope.launch { registerDevice() }
    }

    /** Calling goes on when asked and the agent is clocked in and not paused; else nothing runs. */
    internal suspend fun afterSession(s: MobileSession, andFetch: Boolean) {
        if (andFetch && s.status.clockedIn && !s.status.paused) fetchNext()
        else setPhase(CallPhase.Idle)
    }

    /** Asks for the next customer: an open call first, then an offer, else waits and asks again. */
    internal suspend fun fetchNext() {
        if (!active()) return
        setPhase(CallPhase.Loading)
        try {
            val a = backend.nextLead()
            val lead = a.lead?.let { if (solo) it.copy(solo = true) else it }
            val open = a.openCall
            when {
                lead != null && open != null ->
                    if (Graph.monitor.phoneInCall()) {
                        Graph.monitor.resume(
                            open.clientCallId, Instant.parse(open.startedAt).toEpochMilli(), lead.phoneLast4, removeFromLog(),
                        )
                        setPhase(CallPhase.OnCall(lead))
                    } else setPhase(CallPhase.Result(lead, open.clientCallId, null, open.endedAt))
                lead != null -> offer(lead)
                else -> waiting(a.refused ?: "No customers to call right now.")
            }
        } catch (e: Exception) {
            if (handle(e)) return
            waiting(if (offline(e)) "No signal. Calling needs the internet." else e.message ?: "Something went wrong")
        }
    }

    private fun waiting(text: String) {
        setPhase(CallPhase.Waiting(text))
        timer = viewModelScope.launch { waitingWork(WAIT_MS) }
    }

    /** Offers [lead], counting down to the call unless the customer was picked by hand. */
    private fun offer(lead: Lead) {
        val seconds = AutoNext.seconds(kept?.settings?.autoNextSeconds ?: 0, hold = away || chosenId == lead.id)
        setPhase(CallPhase.Offer(lead, seconds))
        if (seconds == null) return
        timer = viewModelScope.launch {
            var left: Int = seconds
            while (left > 0) {
                delay(1000)
                left--
                val p = phase()
                if (p !is CallPhase.Offer || p.lead.id != lead.id) return@launch
                setPhase(p.copy(secondsLeft = left))
            }
            dial(byCountdown = true)
        }
    }

    // ---- collectors ----

    internal suspend fun onCallEnded(ended: EndedCall) {
        Graph.monitor.consumed(ended.clientCallId)
        val endedAt = Instant.ofEpochMilli(ended.end.endedAtMs).toString()
        report(ended, endedAt)
        val lead = when (val p = phase()) {
            is CallPhase.OnCall -> p.lead
            is CallPhase.Dialling -> p.lead
            else -> return
        }
        setPhase(CallPhase.Result(lead, ended.clientCallId, ended.talkSeconds, endedAt))
        val ctx = getApplication<Application>()
        if (kept?.settings?.removeCallLog == true && !PhonePermissions.canRemoveFromLog(ctx)) _logNotice.value = true
    }

    /** Tells the server the call ended (and whether it left the call log): Solo at once, Team through the outbox. */
    private suspend fun report(ended: EndedCall, endedAt: String) {
        if (solo) {
            runCatching {
                backend.callEnded(ended.clientCallId, ended.talkSeconds, endedAt)
                ended.logRemoved?.let { backend.callLogRemoved(ended.clientCallId, it) }
            }
            return
        }
        runCatching {
            Graph.local {
                Graph.outbox.add(
                    Outbox.CALL_ENDED, ended.clientCallId,
                    appJson.encodeToString(EndedPayload.serializer(), EndedPayload(ended.talkSeconds, endedAt)),
                )
                ended.logRemoved?.let {
                    Graph.outbox.add(
                        Outbox.CALL_LOG_REMOVED, ended.clientCallId,
                        appJson.encodeToString(LogRemovedPayload.serializer(), LogRemovedPayload(it)),
                    )
                }
            }
            Graph.sendQueue()
        }
    }

    internal suspend fun refreshClock() {
        try {
            val s = backend.session()
            keepSession(s)
            _state.update { if (it is UiState.Home) it.copy(session = s) else it }
        } catch (e: Exception) {
            handle(e)
        }
    }

    internal suspend fun refreshToday() {
        if (!solo) return
        val local = Graph.soloBackend ?: return
        runCatching { Graph.local { local.today() } }.getOrNull()?.let { _today.value = it }
    }

    internal suspend fun refreshCalling() {
        if (!solo) return
        val local = Graph.soloBackend ?: return
        runCatching { Graph.local { local.callingChoice() } }.getOrNull()?.let { _calling.value = it }
    }

    /** Re-reads the customer of the call screen. */
    internal suspend fun refreshCustomer() {
        val lead = when (val p = phase()) {
            is CallPhase.Offer -> p.lead
            is CallPhase.Dialling -> p.lead
            is CallPhase.OnCall -> p.lead
            is CallPhase.Result -> p.lead
            else -> return
        }
        val card = runCatching { backend.customer(lead.id) }.getOrNull() ?: return
        val fresh = if (solo) card.lead.copy(solo = true) else card.lead
        _state.update { if (it is UiState.Home) it.copy(phase = it.phase.withFreshLead(fresh)) else it }
    }

    /** Re-reads the customer card open on the search page. */
    internal suspend fun refreshSearchCard() {
        val card = _search.value?.card ?: return
        val fresh = runCatching { backend.customer(card.lead.id) }.getOrNull() ?: return
        _search.update { it?.withFreshCard(fresh) }
    }

    internal fun payloadOf(item: Outbox.Item): SavePayload? =
        runCatching { appJson.decodeFromString(SavePayload.serializer(), item.payload) }.getOrNull()

    internal suspend fun openWhatsApp(clientCallId: String) {
        try {
            val a = backend.whatsapp(clientCallId)
            val phone = a.phone
            val text = a.text
            if (phone != null && text != null) _whatsapp.value = WhatsAppRequest(phone, text)
            else setMessage(a.refused ?: "WhatsApp can't be opened for this customer.")
        } catch (e: Exception) {
            if (!handle(e)) setMessage(e.message ?: "WhatsApp can't be opened for this customer.")
        }
    }

    // ---- sign in (Team) ----

    fun signIn(company: String, user: String, password: String) {
        val id = LoginId.of(company, user)
        if (id == null) {
            _state.value = UiState.Login(company, error = "Check the company code and the user name.")
            return
        }
        if (password.isEmpty()) {
            _state.value = UiState.Login(company, error = "Enter your password.")
            return
        }
        _state.value = UiState.Login(company, busy = true)
        viewModelScope.launch {
            try {
                repo.signIn(id, password)
                store.saveLastCompanyCode(company.trim().lowercase())
                // A new login registers this phone again: the id kept from an earlier login may be
                // another agent's, or one the server replaced when this agent used another phone.
                store.saveDeviceId(null)
                registerDevice()
                load()
            } catch (e: ApiException) {
                if (e.isTempPassword) _state.value = UiState.SetPassword(id)
                else _state.value = UiState.Login(company, error = e.message ?: "Could not log in.")
            } catch (e: Exception) {
                _state.value = UiState.Login(
                    company, error = if (offline(e)) "No signal. Logging in needs the internet." else e.message ?: "Could not log in.",
                )
            }
        }
    }

    fun setNewPassword(current: String, next: String, repeat: String) {
        val id = (state.value as? UiState.SetPassword)?.loginId ?: repo.loginId
        PasswordRules.problem(id, current, next, repeat)?.let {
            _state.value = UiState.SetPassword(id, error = it)
            return
        }
        _state.value = UiState.SetPassword(id, busy = true)
        viewModelScope.launch {
            try {
                if (!repo.tempPasswordBegin(current)) {
                    _state.value = UiState.SetPassword(id, error = "The current password is wrong.")
                    return@launch
                }
                repo.saveOwnPassword(next)
                repo.tempPasswordDone(next)
                load()
            } catch (e: NotSignedInException) {
                toLogin(e.message ?: "Please log in")
            } catch (e: Exception) {
                _state.value = UiState.SetPassword(
                    id, error = if (offline(e)) "No signal. Try again." else e.message ?: "Could not save the new password",
                )
            }
        }
    }

    fun signOut() {
        if (solo) return
        timer?.cancel()
        viewModelScope.launch {
            repo.signOut()
            toLogin(null)
        }
    }

    private fun toLogin(message: String?) {
        timer?.cancel()
        CallingService.stop(getApplication())
        _search.value = null
        _state.value = UiState.Login(store.lastCompanyCode() ?: "", error = message)
    }

    private suspend fun registerDevice() {
        if (solo || store.deviceId() != null) return
        runCatching {
            repo.registerDevice(Build.MODEL ?: "", Build.VERSION.RELEASE ?: "", Graph.versionCode, Graph.versionName)
        }.getOrNull()?.let { store.saveDeviceId(it) }
    }

    // ---- load, clock, pause, start ----

    fun retry() {
        _state.value = UiState.Loading
        viewModelScope.launch { load() }
    }

    /** Loads the session into Home and goes on calling where the agent left off. */
    private suspend fun load() {
        try {
            val s = backend.session()
            keepSession(s)
            _state.value = UiState.Home(s)
            refreshToday()
            refreshCalling()
            afterSession(s, true)
        } catch (e: Exception) {
            if (handle(e)) return
            _state.value = UiState.LoadFailed(
                if (offline(e)) "No signal. Check the internet and try again." else e.message ?: "Could not load.",
            )
        }
    }

    private fun act(andFetch: Boolean, block: suspend () -> Unit) {
        val home = state.value as? UiState.Home ?: return
        if (home.busy) return
        timer?.cancel()
        _state.value = home.copy(busy = true, message = null)
        viewModelScope.launch { performAct(block, andFetch, home) }
    }

    fun clockIn() = act(false) { backend.clockInPaused() }

    fun clockOut() = act(false) { backend.clockOut() }

    fun pause(reason: PauseReason, note: String?) {
        if (reason.needsNote && note.isNullOrBlank()) {
            setMessage("Write a short note.")
            return
        }
        act(false) { backend.setPaused(true, reason.id, note) }
    }

    fun start() {
        away = false
        act(true) { backend.setPaused(false) }
    }

    /** "Check again now" while waiting. */
    fun checkAgain() {
        timer?.cancel()
        away = false
        viewModelScope.launch { fetchNext() }
    }

    // ---- call ----

    fun callNow() {
        away = false
        dial(byCountdown = false)
    }

    private fun dial(byCountdown: Boolean) {
        val offer = phase() as? CallPhase.Offer ?: return
        val lead = offer.lead
        val ctx = getApplication<Application>()
        PhonePermissions.missingRequired(ctx).takeIf { it.isNotEmpty() }?.let {
            timer?.cancel()
            setPhase(offer.copy(secondsLeft = null))
            _missing.value = it
            return
        }
        if (!CallScreenRules.mayDial(solo, active(), shown, inFront, away, _search.value != null)) {
            if (byCountdown) {
                away = true
                setPhase(offer.copy(secondsLeft = null))
            }
            return
        }
        val sims = Sim.all(ctx)
        val sim = sims.firstOrNull { it.slot == store.simSlot() } ?: sims.singleOrNull()
        if (sim == null && sims.size > 1) {
            timer?.cancel()
            setPhase(offer.copy(secondsLeft = null))
            _simAsk.value = sims
            return
        }
        timer?.cancel()
        timer = viewModelScope.launch {
            // A required update blocks calling; a failed check never does.
            val info = runCatching { Graph.checkForUpdate(UpdateRule.BEFORE_CALL) }.getOrNull()
            if (UpdateRule.mustUpdate(Graph.versionCode, info)) {
                setPhase(offer.copy(secondsLeft = null))
                return@launch
            }
            val id = UUID.randomUUID().toString()
            setPhase(CallPhase.Dialling(lead))
            try {
                val a = backend.startCall(lead.id, id, store.deviceId() ?: "", sim?.slot)
                val phone = a.phone
                if (a.refused != null || phone == null) {
                    waiting(a.refused ?: "This customer can't be called now.")
                    return@launch
                }
                chosenId = null
                Graph.monitor.watch(id, phone, removeFromLog())
                Dialer.place(ctx, phone, sim)
                setPhase(CallPhase.OnCall(lead))
            } catch (e: Exception) {
                if (handle(e)) return@launch
                setPhase(CallPhase.Offer(lead, null))
                setMessage(if (offline(e)) "No signal. Calling needs the internet." else e.message ?: "Could not call.")
            }
        }
    }

    private fun removeFromLog(): Boolean =
        kept?.settings?.removeCallLog == true && PhonePermissions.canRemoveFromLog(getApplication())

    /** The screen asked for the call permissions; the call goes on once they are all given. */
    fun permissionsAsked() {
        _missing.value = emptyList()
        if (PhonePermissions.missingRequired(getApplication()).isEmpty()) callNow()
    }

    /** The SIM picked for this and later calls; null cancels. */
    fun simPicked(sim: Sim?) {
        _simAsk.value = null
        if (sim == null) return
        store.saveSimSlot(sim.slot)
        callNow()
    }

    fun logNoticeSeen() { _logNotice.value = false }

    // ---- result ----

    fun saveResult(code: String?, status: String?, notes: String, callbackAt: Instant?, fields: Map<String, FieldInput>) {
        val p = phase() as? CallPhase.Result ?: return
        if (p.saving) return
        val problem = ResultRules.problem(code, status, notes, callbackAt, Instant.now())
            ?: FieldRules.problems(p.lead.fields, fields, status).takeIf { it.isNotEmpty() }?.joinToString(". ")
        if (problem != null || code == null) {
            setPhase(p.copy(error = problem))
            return
        }
        setPhase(p.copy(saving = true, error = null))
        val callback = callbackAt?.takeIf { status == "callback" }?.toString()
        val changes = FieldRules.changes(p.lead.fields, fields).takeIf { it.isNotEmpty() }
        val whatsapp = status == "whatsapp"
        viewModelScope.launch {
            try {
                backend.saveResult(p.clientCallId, code, notes, callback, p.talkSeconds, p.endedAt, changes)
            } catch (e: Exception) {
                if (handle(e)) return@launch
                if (!CallScreenRules.queueForLater(solo, RetryRule.of(e))) {
                    setPhase(p.saveFailed(e.message ?: "Could not save. Try again."))
                    return@launch
                }
                // No signal: the result waits on the phone and is sent later.
                val payload = SavePayload(
                    code, notes, callback, p.talkSeconds, p.endedAt, changes, whatsapp,
                    p.lead.name, p.lead.results.firstOrNull { it.code == code }?.label, status,
                )
                Graph.local {
                    Graph.outbox.add(
                        Outbox.SAVE_RESULT, p.clientCallId,
                        appJson.encodeToString(SavePayload.serializer(), payload), System.currentTimeMillis(),
                    )
                }
                OutboxWorker.schedule(getApplication())
                refreshQueueQuietly()
                next()
                return@launch
            }
            if (whatsapp) openWhatsApp(p.clientCallId)
            next()
        }
    }

    /** After a result: the session again (a WhatsApp result may have paused it), then the next customer. */
    private suspend fun next() {
        try {
            val s = backend.session()
            keepSession(s)
            _state.update { if (it is UiState.Home) it.copy(session = s) else it }
            afterSession(s, true)
        } catch (e: Exception) {
            if (!handle(e)) fetchNext()
        }
    }

    fun whatsappDone(problem: String?) {
        _whatsapp.value = null
        problem?.let(::setMessage)
    }

    /** Solo: a WhatsApp message to a customer from the customer page. */
    fun whatsappCustomer(customerId: Long) {
        val local = Graph.soloBackend ?: return
        viewModelScope.launch {
            val a = runCatching { Graph.local { local.whatsappFor(customerId) } }.getOrNull()
            val phone = a?.phone
            val text = a?.text
            if (phone != null && text != null) _whatsapp.value = WhatsAppRequest(phone, text)
            else _search.update { it?.copy(error = a?.refused ?: "WhatsApp can't be opened for this customer.") }
        }
    }

    // ---- needs your attention ----

    fun retryItem(id: Long) {
        viewModelScope.launch { retryItemWork(id) }
    }

    /** The queued result is dropped; the server hands the call back as an open call, for its result. */
    fun enterAgain(id: Long) {
        viewModelScope.launch {
            runCatching { Graph.local { Graph.outbox.discard(id) } }
            refreshQueueQuietly()
            if (phase() !is CallPhase.Result) fetchNext()
        }
    }

    // ---- search ----

    fun openSearch() { _search.value = SearchState() }

    fun closeSearch() { _search.value = null }

    fun findCustomer(text: String) {
        val s = _search.value ?: SearchState()
        if (!solo) SearchRules.problem(text)?.let {
            _search.value = s.copy(error = it)
            return
        }
        _search.value = s.copy(busy = true, error = null, saved = null)
        viewModelScope.launch {
            searchingWork {
                val a = backend.findCustomer(text)
                _search.update { it?.copy(busy = false, customers = a.customers, more = a.more, error = a.refused) }
            }
        }
    }

    fun openCustomer(id: Long) {
        _search.update { (it ?: SearchState()).copy(busy = true, error = null, saved = null) }
        viewModelScope.launch {
            searchingWork {
                val card = backend.customer(id)
                val fresh = if (solo) card.copy(lead = card.lead.copy(solo = true)) else card
                _search.update { it?.copy(busy = false, card = fresh, requestId = UUID.randomUUID().toString()) }
            }
        }
    }

    fun closeCustomer() = _search.update { if (it == null || it.busy) it else it.copy(card = null, requestId = null) }

    fun saveCustomerCall(code: String?, notes: String, callbackAt: Instant?, fields: Map<String, FieldInput>) {
        val page = _search.value ?: return
        val card = page.card ?: return
        val requestId = page.requestId ?: return
        if (page.busy) return
        // A do-not-call customer, or no result, saves the note only.
        val noteOnly = card.dnc || code == SearchRules.NOTE_ONLY || code == null
        val result = card.lead.results.firstOrNull { it.code == code }
        val error = SearchRules.saveProblem(if (noteOnly) SearchRules.NOTE_ONLY else code, result?.status, notes, callbackAt, Instant.now())
            ?: if (noteOnly) null
            else FieldRules.problems(card.lead.fields, fields, result?.status).takeIf { it.isNotEmpty() }?.joinToString(". ")
        if (error != null) {
            _search.value = page.copy(error = error)
            return
        }
        _search.value = page.copy(busy = true, error = null)
        viewModelScope.launch {
            searchingWork {
                backend.saveCustomerCall(
                    requestId, card.lead.id, code.takeUnless { noteOnly }, notes,
                    callbackAt?.toString()?.takeIf { !noteOnly && result?.status == "callback" },
                    FieldRules.changes(card.lead.fields, fields).takeUnless { noteOnly },
                )
                _search.update {
                    it?.copy(busy = false, card = null, requestId = null, saved = "Saved for ${card.lead.name ?: "the customer"}.")
                }
                refreshCustomer()
            }
        }
    }

    /** Solo: call this customer next (from a list or the customer page); [proceed] hears why not. */
    fun callCustomer(customerId: Long, proceed: (String?) -> Unit = {}) {
        val local = Graph.soloBackend ?: return proceed("Your Solo data isn't open.")
        viewModelScope.launch { chooseCustomer(proceed, customerId, local) }
    }

    /** Solo: call only this list (null = every list). */
    fun callList(listId: Long?) {
        val local = Graph.soloBackend ?: return
        viewModelScope.launch {
            runCatching { Graph.local { local.callList(listId) } }.onFailure { setMessage(it.message) }
            refreshCalling()
            if (phase() is CallPhase.Waiting) checkAgain()
        }
    }

    fun listGoneSeen() = _calling.update { it?.copy(stale = false) }

    /** Solo: the calling settings changed, so the session and the calling list are read again. */
    fun settingsChanged() {
        viewModelScope.launch {
            refreshClock()
            refreshCalling()
        }
    }

    /** Solo: the call screen is on show (its tab is open). */
    fun setShown(on: Boolean) { shown = on }

    /** The app is in front (resumed). */
    fun setInFront(on: Boolean) { inFront = on }

    // ---- phone setup ----

    fun openSetup() { _setup.value = true }

    /** Closes phone setup; [done] says its steps were gone through. */
    fun closeSetup(done: Boolean) {
        _setup.value = false
        if (done) store.saveMakerDone(true)
    }

    /** The phone maker's settings step: [done] when the user went through it. */
    fun setupMakerDone(done: Boolean) = store.saveMakerDone(done)

    /** The SIM for work calls (null = ask the phone). */
    fun chooseSim(slot: Int?) = store.saveSimSlot(slot)

    /** The WhatsApp app to open chats in (null = ask each time). */
    fun chooseWhatsApp(pkg: String?) = store.saveWhatsappApp(pkg)

    // ---- update ----

    fun checkUpdateAgain() {
        viewModelScope.launch { my.com.valvilin.mobile.checkUpdateAgain() }
    }

    /** Hides the update card for the rest of today. */
    fun updateLater() { store.setUpdateLaterOn(LocalDate.now().toString()) }

    fun updateHiddenToday(): Boolean = store.updateLaterOn() == LocalDate.now().toString()

    // ---- small helpers ----

    private fun setPhase(p: CallPhase) = _state.update { if (it is UiState.Home) it.copy(phase = p) else it }

    private fun setMessage(m: String?) = _state.update { if (it is UiState.Home) it.copy(message = m) else it }

    /** A tick a minute, for the refreshes of the customer on screen (0 comes first and is skipped). */
    private fun ticks() = flow {
        var n = 0L
        while (true) {
            emit(n++)
            delay(TICK_MS)
        }
    }

    /** The agent's status from the heartbeat, while Home shows. */
    private fun statuses() = flow {
        while (true) {
            delay(TICK_MS)
            emit(
                if (state.value is UiState.Home && active())
                    runCatching { backend.heartbeat(store.deviceId() ?: "", Graph.versionCode) }.getOrNull()
                else null,
            )
        }
    }

    companion object {
        /** How long Waiting waits before asking again. */
        const val WAIT_MS = 60_000L
        const val TICK_MS = 60_000L
    }
}

/**
 * Swaps in a fresh copy of the lead when the phase holds the same lead.
 * A result that is being saved is left as it is.
 */
fun CallPhase.withFreshLead(fresh: Lead): CallPhase = when (this) {
    is CallPhase.Offer -> if (lead.id == fresh.id) copy(fresh) else this
    is CallPhase.Dialling -> if (lead.id == fresh.id) copy(fresh) else this
    is CallPhase.OnCall -> if (lead.id == fresh.id) copy(fresh) else this
    is CallPhase.Result -> if (lead.id == fresh.id && !saving) copy(fresh) else this
    else -> this
}

/** Same, for a card open on screen. */
fun SearchState.withFreshCard(fresh: CustomerCard): SearchState {
    // With no card open, the state is returned unchanged.
    val mine = card?.lead ?: return this
    // Example: card lead id 7, fresh id 7, not busy, takes the fresh card.
    return if (mine.id == fresh.lead.id && !busy) copy(card = fresh) else this
}
