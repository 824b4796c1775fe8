/*
 * Lets callers run Graph.checkForUpdate(0L) without handling any thrown error.
 */
package my.com.valvilin.mobile

// Checks for an update; any failure is ignored.
internal suspend fun checkForUpdateQuietly() {
    runCatching { Graph.checkForUpdate(0L) }
}
