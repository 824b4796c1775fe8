package my.com.valvilin.mobile

import my.com.valvilin.mobile.data.Lead

/**
 * The phases of the calling flow.
 */
sealed interface CallPhase {
    /** Nothing going. */
    data object Idle : CallPhase

    /** A waiting message is showing. */
    data class Waiting(val text: String) : CallPhase

    /** Work in progress. */
    data object Loading : CallPhase

    /** A lead is on offer for [secondsLeft] seconds, or without a countdown when null. */
    data class Offer(val lead: Lead, val secondsLeft: Int?) : CallPhase

    /** A call is being placed. */
    data class Dialling(val lead: Lead) : CallPhase

    /** In conversation. */
    data class OnCall(val lead: Lead) : CallPhase

    /** The call ended. */
    data class Result(
        val lead: Lead,
        val clientCallId: String,
        val talkSeconds: Int?,
        val endedAt: String?,
        /** The result is being saved. */
        val saving: Boolean = false,
        /** Message from a failed save. */
        val error: String? = null,
    ) : CallPhase {
        /** Clears the saving flag and records the failure message. */
        fun saveFailed(message: String) = copy(saving = false, error = message)
    }
}
