/*
 * Stand-in for Google Play services (stubs/gms): a Task that is already finished, with a result or
 * an error; a listener added later runs at once.
 */
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }
fun interface OnFailureListener { fun onFailure(e: Exception) }
fun interface OnCanceledListener { fun onCanceled() }

class Task<T> private constructor(private val result: T?, private val error: Exception?) {
    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        if (error == null) listener.onSuccess(result as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        error?.let(listener::onFailure)
        return this
    }

    fun addOnCanceledListener(listener: OnCanceledListener): Task<T> = this

    companion object {
        fun <T> done(result: T): Task<T> = Task(result, null)
        fun <T> failed(error: Exception): Task<T> = Task(null, error)
    }
}
