/*
 * Requests a new lead after a delay.
 */
package my.com.valvilin.mobile

import kotlinx.coroutines.delay

/** Waits, then asks for the next lead if still waiting, not searching, not away and active. */
suspend fun AppViewModel.waitingWork(againInMs: Long) {
    delay(againInMs)
    // State is read after the delay, so a change during the wait skips the fetch.
    if (phase() is CallPhase.Waiting && _search.value == null && !away && active()) {
        fetchNext()
    }
}
