/*
 * Declares the suspending calls for reporting a call's outcome, its end, and the removal of its
 * local call-log entry, all keyed by clientCallId.
 */
package my.com.valvilin.mobile.data

import kotlinx.serialization.json.JsonObject

/**
 * Sends call results and call-state markers. [savedAt], when given, is the
 * time the result was saved.
 */
interface ResultSender {
    /**
     * Unlike the other two calls, this returns a SaveAnswer; fields and savedAt default to null,
     * so callers may omit them.
     */
    suspend fun saveResult(
        clientCallId: String,
        code: String,
        notes: String?,
        callbackAt: String?,
        talkSeconds: Int?,
        endedAt: String?,
        /** Per-code fields keyed by field key. */
        fields: JsonObject? = null,
        savedAt: String? = null,
    ): SaveAnswer

    /** Marks a call as ended. */
    suspend fun callEnded(clientCallId: String, talkSeconds: Int?, endedAt: String?)

    /** Reports whether a local call-log entry was removed. */
    suspend fun callLogRemoved(clientCallId: String, removed: Boolean)
}
