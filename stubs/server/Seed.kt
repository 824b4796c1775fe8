/*
 * Stand-in for the company's server (stubs/server, not the real server): the records it keeps,
 * read from seed.json and changed in memory by TeamServer.
 */
package stubs.server

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
class Seed(
    val company: Company,
    val agents: List<Agent>,
    val pauseReasons: JsonArray,
    val results: JsonArray,
    val fields: JsonArray,
    val leads: List<Lead>,
)

@Serializable
class Company(
    val code: String,
    val name: String,
    val timezone: String,
    val language: String? = null,
    /** Sent as is as the session's settings: call_start, call_end, remove_call_log. */
    val settings: JsonObject,
    val retryMinutes: Int = 60,
    val maxAttempts: Int = 5,
    val whatsappTemplate: String,
)

@Serializable
class Agent(
    val id: String,
    val loginId: String,
    val name: String,
    var password: String,
    var tempPassword: Boolean = false,
    /** A Solo account: it may sign in, but its licence calls are refused like every other. */
    val solo: Boolean = false,
) {
    @Transient var clockedIn = false
    @Transient var paused = false
    @Transient var since: Long? = null
    @Transient var pauseReason: String? = null
    @Transient var pauseNote: String? = null
    /** The device id of the phone this agent works on; another phone's calls are refused. */
    @Transient var device: String? = null
    /** The lead handed out by next lead and not yet finished. */
    @Transient var parked: Long? = null
}

@Serializable
class Lead(
    val id: Long,
    val name: String? = null,
    val phone: String,
    var status: String = "new",
    var attempts: Int = 0,
    var callbackAt: String? = null,
    val campaign: String? = null,
    val product: String? = null,
    val productCode: String? = null,
    val orderNo: String? = null,
    val orderDate: String? = null,
    val orderStatus: String? = null,
    val chsStatus: String? = null,
    val netMonth: Int? = null,
    val otherOrders: String? = null,
    /** Field values by field key. */
    val values: MutableMap<String, JsonElement> = mutableMapOf(),
) {
    @Transient var nextCallAt: Long? = null
    @Transient val history = mutableListOf<JsonObject>()
}

class Call(
    val id: Long,
    val clientCallId: String,
    val agent: Agent,
    val lead: Lead,
    val startedAt: Long,
    val simSlot: Int?,
) {
    var endedAt: Long? = null
    var talkSeconds: Int? = null
    var result: String? = null
    var logRemoved: Boolean? = null
}

class Session(val agent: Agent, var refresh: String, var access: String, var expiresAt: Long) {
    var device: String? = null
}
