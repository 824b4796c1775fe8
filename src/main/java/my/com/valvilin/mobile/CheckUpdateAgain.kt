/*
 * Retries the update check, swallowing every Throwable so a failed check never reaches the caller.
 */
package my.com.valvilin.mobile

/**
 * Looks for a newer release again, ignoring any failure.
 */
internal suspend fun checkUpdateAgain() {
    try {
        Graph.checkForUpdate(0L)
    } catch (t: Throwable) {
        // Staying on the current version is the whole fallback.
    }
}
