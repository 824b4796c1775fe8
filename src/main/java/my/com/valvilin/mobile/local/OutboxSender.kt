/*
 * Sends the outbox's due items one at a time through ResultSender and records each outcome back in
 * the Outbox. It then sums up the pass in a Report. The Mutex makes concurrent flush calls wait
 * for each other, so two passes never run at once. Each item's kind chooses which JSON payload
 * type is decoded and which sender call is made.
 */
package my.com.valvilin.mobile.local

import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import my.com.valvilin.mobile.data.ResultSender
import my.com.valvilin.mobile.data.appJson

/** Flushes the [Outbox] one item at a time, under a lock. */
class OutboxSender(private val outbox: Outbox, private val sender: ResultSender) {

    /**
     * sent lists only the items delivered in this pass. pending and attention are read from the
     * Outbox after the loop, so they also count items the pass never reached because it stopped
     * early.
     */
    data class Report(
        val sent: List<Outbox.Item>,
        val pending: Int,
        val attention: Int,
        val signedOut: Boolean,
    )

    private val lock = Mutex()

    suspend fun flush(): Report {
        lock.withLock {
            val sent = mutableListOf<Outbox.Item>()
            var signedOut = false
            // due() is called once per pass, and items are handled in the order it returns them.
            for (item in outbox.due()) {
                try {
                    send(item)
                    // The item is marked sent only after send returns, so a throw leaves it for
                    // the failure branches below.
                    outbox.sent(item.id)
                    sent += item
                } catch (e: Exception) {
                    // Every exception is mapped by RetryRule to one of three outcomes. This
                    // includes a payload decode failure and the unknown-kind error thrown by send.
                    when (RetryRule.of(e)) {
                        SendFailure.TRY_LATER -> {
                            // Reschedule this item and stop the flush.
                            outbox.retryLater(item.id, e.message)
                            break
                        }
                        SendFailure.SIGNED_OUT -> {
                            // The item is neither rescheduled nor flagged. The loop stops, so the
                            // remaining items are not tried in this pass.
                            signedOut = true
                            break
                        }
                        // Items handled here are never added to sent, so the report counts only
                        // items that were actually delivered.
                        SendFailure.NEEDS_ATTENTION ->
                            // Only this item is affected; carry on with the rest.
                            when (item.kind) {
                                // A failed save is kept and flagged for attention.
                                "save_result" -> outbox.needsAttention(item.id, e.message)
                                // Other kinds are dropped.
                                else -> outbox.sent(item.id)
                            }
                    }
                }
            }
            // This return happens inside withLock, so the lock is released as it exits.
            return Report(sent, outbox.pendingCount(), outbox.attention().size, signedOut)
        }
    }

    private suspend fun send(item: Outbox.Item) {
        when (item.kind) {
            "save_result" -> {
                // savedAt is stored as epoch millis and sent as an ISO-8601 string; 0 becomes
                // 1970-01-01T00:00:00Z, and null stays null.
                val d = appJson.decodeFromString<SavePayload>(item.payload)
                sender.saveResult(
                    item.clientCallId, d.code, d.notes, d.callbackAt,
                    d.talkSeconds, d.endedAt, d.fields,
                    savedAt = item.savedAt?.let { Instant.ofEpochMilli(it).toString() },
                )
            }
            "call_ended" -> {
                val d = appJson.decodeFromString<EndedPayload>(item.payload)
                sender.callEnded(item.clientCallId, d.talkSeconds, d.endedAt)
            }
            "call_log_removed" -> {
                val d = appJson.decodeFromString<LogRemovedPayload>(item.payload)
                sender.callLogRemoved(item.clientCallId, d.removed)
            }
            else -> error("Unknown outbox item: ${item.kind}")
        }
    }
}
