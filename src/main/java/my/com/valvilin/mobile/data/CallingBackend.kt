/*
 * Declares, as suspend functions, every backend operation the dialler uses: clocking in and out,
 * pausing, heartbeats, fetching leads and customer cards, starting calls and saving their
 * outcomes. Because it extends ResultSender, an implementation must also meet that contract.
 */
package my.com.valvilin.mobile.data

import kotlinx.serialization.json.JsonObject

/**
 * Every call the dialler makes to the backend.
 */
interface CallingBackend : ResultSender {
    suspend fun session(): MobileSession

    suspend fun clockIn()
    suspend fun clockOut()
    /**
     * reasonId and note default to null, so a pause or resume can be sent without them.
     */
    suspend fun setPaused(paused: Boolean, reasonId: String? = null, note: String? = null)

    suspend fun heartbeat(deviceId: String, versionCode: Int): Status
    suspend fun nextLead(): NextLeadAnswer

    suspend fun customer(leadId: Long): CustomerCard

    suspend fun findCustomer(text: String): FindCustomerAnswer

    suspend fun startCall(leadId: Long, clientCallId: String, deviceId: String, simSlot: Int?): StartCallAnswer
    suspend fun whatsapp(clientCallId: String): WhatsAppAnswer

    /**
     * Saves the outcome of a call on [leadId]. [fields], when set, is sent
     * with the same [requestId].
     */
    suspend fun saveCustomerCall(
        requestId: String,
        leadId: Long,
        code: String?,
        notes: String?,
        callbackAt: String?,
        fields: JsonObject? = null,
    ): SaveAnswer
}

/**
 * Clocks in and then immediately pauses, using only interface calls.
 */
suspend fun CallingBackend.clockInPaused() {
    clockIn()
    // Runs only if clockIn returns normally, so a thrown failure skips the pause.
    setPaused(paused = true)
}
