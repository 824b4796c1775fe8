/*
 * An extension that clocks in and then pauses, using only interface calls.
 */
@file:JvmName("CallingBackendKt")

package my.com.valvilin.mobile.data

/**
 * Clocks in and then immediately pauses.
 */
suspend fun CallingBackend.clockInPaused() {
    clockIn()
    // Runs only if clockIn returns normally, so a thrown failure skips the pause.
    setPaused(paused = true)
}
