/*
 * Extends AppViewModel with a one-item retry, suspending until the resend, the send attempt and
 * the refresh finish.
 */
package my.com.valvilin.mobile

/** Puts the item back in the outbox, tries to send the queue, then refreshes the queue either way. */
suspend fun AppViewModel.retryItemWork(id: Long) {
    Graph.local { Graph.outbox.resend(id) }
    // A failed send is ignored; the refresh below still runs.
    runCatching { Graph.sendQueue() }
    Graph.refreshQueue()
}
