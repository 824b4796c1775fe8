/*
 * Bridges a Play services Task into a coroutine, so a caller suspends until the task's result
 * arrives.
 */
package my.com.valvilin.mobile

import com.google.android.gms.tasks.Task

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the [Task] succeeds, fails or is cancelled.
 */
private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    addOnFailureListener { cont.resumeWithException(it) }
    // A cancelled task cancels the waiting coroutine instead of resuming it.
    addOnCanceledListener { cont.cancel() }
}
