/*
 * Runs one watched outbound call at a time by feeding platform call-state changes and a one-second
 * ticker into a CallTracker, which decides when the call is over. Both watch and resume reset the
 * per-call fields, clear ended, raise onCall and start the listener and ticker. finish, reached
 * from either source, stops both and copies and clears the fields. It then reads the talk time,
 * optionally removes the log entry, publishes ended and lowers onCall.
 */
package my.com.valvilin.mobile.calling

import android.content.Context
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Watches a dialled call to completion and emits the outcome as an [EndedCall].
 *
 * Lifecycle:
 * 1. [watch] records the placement time and dialled number, and registers a
 *    platform call-state listener.
 * 2. While in a call, every second we check whether the ring timeout has expired
 *    without the phone going off-hook. If so we treat the call as failed / missed.
 * 3. When the phone returns to IDLE after being off-hook, the call ended. We
 *    query the call log for the duration and set [_ended].
 */
class CallMonitor(private val ctx: Context) {

    /**
     * SupervisorJob keeps one failed coroutine, such as a call-log read, from cancelling the scope
     * and every later ticker or finish launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val tracker = CallTracker()

    private var clientCallId: String? = null
    private var dialled: String? = null
    /** Last 4 digits — fallback call-log match when the dialled number is absent */
    private var last4: String? = null
    private var ticker: Job? = null
    /**
     * Holds either a TelephonyCallback or a PhoneStateListener, depending on API level; null means
     * nothing is registered, which register and unregister both rely on.
     */
    private var listener: Any? = null
    /** Delete the phone call-log entry once the duration is read. */
    private var removeFromLog: Boolean = false
    /** Counts the calls watched or resumed, so a finish that outlives its call publishes nothing. */
    private var calls = 0

    private val _ended = MutableStateFlow<EndedCall?>(null)
    val ended: StateFlow<EndedCall?> = _ended.asStateFlow()

    /** True while a call has been placed but not yet completed. */
    private val _onCall = MutableStateFlow(false)
    val onCall: StateFlow<Boolean> = _onCall.asStateFlow()

    /**
     * Start watching a call for the given [callId] + [number]. A pending,
     * unconsumed previous [ended] is discarded.
     */
    fun watch(callId: String, number: String, removeFromLog: Boolean = false) {
        this.clientCallId = callId
        this.dialled = number
        this.last4 = null
        this.removeFromLog = removeFromLog
        calls++
        // Cleared before the new call starts so a collector never takes the previous call's result
        // for this one.
        _ended.value = null
        tracker.placed(System.currentTimeMillis())
        _onCall.value = true
        // register does nothing if a listener is still attached, and startTicker cancels any
        // earlier ticker, so repeated calls leave one of each.
        register()
        startTicker()
    }

    /**
     * Resume watching a call that is already in progress on the phone; we poll
     * until idle and emit [EndedCall].
     */
    fun resume(callId: String, placedAtMs: Long, phoneLast4: String?, removeFromLog: Boolean = false) {
        this.clientCallId = callId
        // No dialled number is known for a resumed call, so the call-log lookup has only the given
        // last four digits.
        this.dialled = null
        this.last4 = phoneLast4
        this.removeFromLog = removeFromLog
        calls++
        _ended.value = null
        // The tracker starts off-hook here, so the ticker can never time this call out; only an
        // IDLE report ends it.
        tracker.resumed(placedAtMs)
        _onCall.value = true
        register()
        startTicker()
    }

    /** True when the phone is currently in a call. */
    fun phoneInCall(): Boolean = runCatching {
        // Any exception, for example a missing phone-state permission, reads as not in a call.
        val tm = ctx.getSystemService(TelephonyManager::class.java)
        tm!!.callState != TelephonyManager.CALL_STATE_IDLE
    }.getOrDefault(false)

    private fun startTicker() {
        ticker?.cancel()
        ticker = scope.launch {
            // The loop exits once the tracker has finished and cleared its placement time. With
            // the default 30 s window, a call placed at 0 that never goes off-hook ends on the
            // first tick past 30 000 ms, about 31 s in.
            while (isActive && tracker.active) {
                delay(1000)
                val end = tracker.tick(System.currentTimeMillis())
                if (end != null) finish(end)
            }
        }
    }

    /** Acknowledge a consumed [ended] call so it is not reported twice. */
    fun consumed(callId: String) {
        // Matching the id keeps a late acknowledgement for an older call from wiping a newer
        // result.
        if (_ended.value?.clientCallId == callId) _ended.value = null
    }

    private fun onState(state: PhoneState) {
        val end = tracker.phoneState(state, System.currentTimeMillis())
        if (end != null) finish(end)
    }

    private fun finish(end: CallEnd) {
        unregister()
        ticker?.cancel()
        // With no call id recorded, the listener and ticker are still stopped but nothing is
        // published.
        val id = clientCallId ?: return
        val number = dialled
        val phoneLast4 = last4
        val removeAfter = removeFromLog
        // The values are copied and cleared before the launch, so a new watch during the log read
        // is neither overwritten nor seen by this coroutine, which then publishes nothing.
        dialled = null
        last4 = null
        removeFromLog = false
        clientCallId = null
        val call = calls
        // Read the duration and, if requested, remove the log entry.
        scope.launch {
            // A call that never went off-hook gets 0 seconds without the call log being read.
            val duration = if (!end.started) 0 else CallLogReader.talkSeconds(ctx, number, end, phoneLast4)
            val removed = if (removeAfter && end.started) CallLogReader.remove(ctx, number, end.placedAtMs, phoneLast4) else null
            // A call watched or resumed since then has cleared this result and is still live.
            if (call != calls) return@launch
            _ended.value = EndedCall(id, end, duration, removed)
            // onCall drops only after ended is set, so an observer that sees false can already
            // read the result.
            _onCall.value = false
        }
    }

    // ---- Platform call-state listeners ----

    @Suppress("DEPRECATION")
    private fun register() {
        if (listener != null) return
        val tm = ctx.getSystemService(TelephonyManager::class.java)
        // If registration throws, listener stays null. A watched call can then end only through
        // the start timeout as not started, and a resumed call never ends.
        listener = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                    override fun onCallStateChanged(state: Int) = onState(map(state))
                }
                // The main executor delivers onState on the main thread, the same thread as the
                // ticker's dispatcher.
                tm!!.registerTelephonyCallback(ctx.mainExecutor, callback)
                callback
            } else {
                val stateListener = object : PhoneStateListener() {
                    override fun onCallStateChanged(state: Int, phoneNumber: String?) = onState(map(state))
                }
                tm!!.listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE)
                stateListener
            }
        }.getOrNull()
    }

    @Suppress("DEPRECATION")
    private fun unregister() {
        val registered = listener ?: return
        // Cleared before the platform call, so a failed unregister still lets the next register
        // attach a fresh listener.
        listener = null
        val tm = ctx.getSystemService(TelephonyManager::class.java)
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && registered is TelephonyCallback) {
                tm!!.unregisterTelephonyCallback(registered)
            } else {
                tm!!.listen(registered as PhoneStateListener, PhoneStateListener.LISTEN_NONE)
            }
        }
    }

    /**
     * Any value other than off-hook or ringing is treated as IDLE.
     */
    private fun map(state: Int): PhoneState = when (state) {
        TelephonyManager.CALL_STATE_OFFHOOK -> PhoneState.OFFHOOK
        TelephonyManager.CALL_STATE_RINGING -> PhoneState.RINGING
        else -> PhoneState.IDLE
    }
}
