package my.com.valvilin.mobile.local

import kotlinx.serialization.Serializable

/** Payload marking a log as removed. */
@Serializable
data class LogRemovedPayload(val removed: Boolean)
