package my.com.valvilin.mobile

// Refreshes the queue; any failure is ignored.
internal suspend fun refreshQueueQuietly() {
    // Broad catch, not Exception: every Throwable is swallowed here.
    runCatching { Graph.refreshQueue() }
}
