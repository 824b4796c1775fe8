/*
 * Stand-in for the company's server (stubs/server, not the real server): a small Supabase-style
 * server on 127.0.0.1 for tests and the start example. It serves GoTrue auth
 * (/auth/v1/token, /auth/v1/logout, /auth/v1/user), the PostgREST functions AgentRepository calls
 * (/rest/v1/rpc/<fn>) and /api/app-version, doing the work on its own data from seed.json.
 * Licence calls (solo_*) always refuse with hint solo_disabled.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNamingStrategy
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * `TeamServer().start()` listens on a free port of 127.0.0.1; [url] is the base address for the
 * app. [stop] and [start] again keep the data and the port, so a test can make it not answer.
 */
class TeamServer(
    seed: String = File("stubs/server/seed.json").readText(),
    /** The server's clock, ms since epoch. */
    var now: () -> Long = System::currentTimeMillis,
) {
    /** Lifetime of new access tokens, in seconds. */
    var accessSeconds = 3600L

    private val data = json.decodeFromString<Seed>(seed)
    private val company = data.company
    private val calls = mutableListOf<Call>()
    private val sessions = mutableListOf<Session>()
    private val requests = mutableSetOf<String>()
    private val devices = mutableMapOf<Pair<String, String>, String>()
    private var version: JsonObject = buildJsonObject { put("available", false) }
    private var http: HttpServer? = null
    private var port = 0

    init {
        data.leads.forEach { l -> if (l.status == "callback") l.nextCallAt = l.callbackAt?.let(::instant) }
    }

    val url: String get() = "http://127.0.0.1:$port"

    fun start(): TeamServer = apply {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).also {
            it.createContext("/") { x -> answer(x) }
            it.start()
            port = it.address.port
        }
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    /** What GET /api/app-version answers from now on. */
    @Synchronized
    fun publishVersion(
        versionCode: Int,
        versionName: String,
        minVersionCode: Int = 0,
        apkUrl: String? = null,
        notes: String? = null,
    ) {
        version = buildJsonObject {
            put("available", true)
            put("version_code", versionCode)
            put("version_name", versionName)
            put("min_version_code", minVersionCode)
            put("apk_url", apkUrl)
            put("notes", notes)
        }
    }

    /** Every access token given so far stops working (401); refresh tokens still work. */
    @Synchronized
    fun expireAccessTokens() = sessions.forEach { it.expiresAt = now() }

    /** Every session ends: access and refresh tokens are refused. */
    @Synchronized
    fun endSessions() = sessions.clear()

    // ---- HTTP ----------------------------------------------------------------------------------

    private class Fail(val status: Int, val body: JsonObject) : Exception()

    private fun answer(x: HttpExchange) = x.use {
        val (status, body) = try {
            synchronized(this) { 200 to route(x) }
        } catch (e: Fail) {
            e.status to e.body
        } catch (e: IllegalArgumentException) {
            400 to buildJsonObject { put("message", e.message ?: "Bad request") }
        }
        if (body == null) {
            x.sendResponseHeaders(204, -1)
        } else {
            val bytes = body.toString().toByteArray()
            x.responseHeaders.add("Content-Type", "application/json")
            x.sendResponseHeaders(status, bytes.size.toLong())
            x.responseBody.write(bytes)
        }
    }

    private fun route(x: HttpExchange): JsonElement? {
        val path = x.requestURI.path
        val text = x.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(text).jsonObject
        // Only the Authorization header is read here: no apikey header is checked, unlike
        // Supabase, whose gateway refuses a request that lacks one.
        val bearer = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        return when ("${x.requestMethod} $path") {
            "GET /api/app-version" -> version
            "POST /auth/v1/token" -> token(x.requestURI.query.orEmpty(), body)
            "POST /auth/v1/logout" -> null.also { sessions.removeAll { it.access == bearer } }
            "PUT /auth/v1/user" -> updateUser(bearer, body)
            else ->
                if (x.requestMethod == "POST" && path.startsWith("/rest/v1/rpc/")) {
                    // Functions are reached only by POST; PostgREST also lets read-only functions
                    // be called with GET, which here falls through to the 404 below.
                    rpc(path.removePrefix("/rest/v1/rpc/"), body, bearer)
                } else {
                    throw Fail(404, buildJsonObject { put("message", "Not found") })
                }
        }
    }

    // ---- auth ----------------------------------------------------------------------------------

    private fun authFail(status: Int, code: String, msg: String): Nothing =
        throw Fail(status, buildJsonObject { put("code", status); put("error_code", code); put("msg", msg) })

    private fun token(query: String, a: JsonObject): JsonObject {
        // Only the password and refresh_token grants are handled; any other grant that GoTrue
        // supports, such as pkce or id_token, gets unsupported_grant_type here.
        val session = when (query.split('&').firstOrNull { it.startsWith("grant_type=") }?.substringAfter('=')) {
            "password" -> {
                // A team login id is the address before the '@' (the domain is the build's setting);
                // a Solo account's login id is its whole address.
                val email = a.str("email")?.lowercase()
                val agent = data.agents.firstOrNull {
                    (it.loginId == email || it.loginId == email?.substringBefore('@')) && it.password == a.str("password")
                } 
                    ?: authFail(400, "invalid_credentials", "Invalid login credentials")
                Session(agent, "", "", 0).also { sessions += it }
            }
            "refresh_token" -> sessions.firstOrNull { it.refresh == a.str("refresh_token") }
                ?: authFail(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
            else -> authFail(400, "unsupported_grant_type", "Unsupported grant type")
        }
        // A refresh token is used once: each answer carries a new pair.
        session.refresh = UUID.randomUUID().toString()
        // The access token is a random UUID that signedIn looks up in the in-memory sessions, not
        // a signed JWT as GoTrue issues, so it carries no claims that a client could decode.
        session.access = UUID.randomUUID().toString()
        session.expiresAt = now() + accessSeconds * 1000
        return buildJsonObject {
            put("access_token", session.access)
            put("token_type", "bearer")
            put("expires_in", accessSeconds)
            put("expires_at", session.expiresAt / 1000)
            put("refresh_token", session.refresh)
            put("user", user(session.agent))
        }
    }

    /**
     * The user object carries only id, unlike GoTrue, which also returns fields such as email,
     * role and aud.
     */
    private fun user(agent: Agent) = buildJsonObject { put("id", agent.id) }

    private fun signedIn(bearer: String?): Session? = sessions.firstOrNull { it.access == bearer && now() < it.expiresAt }

    private fun updateUser(bearer: String?, a: JsonObject): JsonObject {
        val agent = signedIn(bearer)?.agent ?: authFail(401, "bad_jwt", "invalid JWT: token is expired or unknown")
        // A body without a password is refused here, unlike GoTrue, where PUT /auth/v1/user may
        // change the email or user data alone.
        val pw = a.str("password") ?: authFail(400, "validation_failed", "Password is required")
        if (pw.length < 6) authFail(422, "weak_password", "Password should be at least 6 characters.")
        if (pw == agent.password) authFail(422, "same_password", "New password should be different from the old password.")
        agent.password = pw
        return user(agent)
    }

    // ---- functions -----------------------------------------------------------------------------

    private fun raise(message: String, hint: String? = null, status: Int = 400): Nothing =
        throw Fail(status, buildJsonObject {
            put("code", if (status == 403) "42501" else "P0001")
            put("message", message)
            put("details", null)
            put("hint", hint)
        })

    private fun rpc(fn: String, a: JsonObject, bearer: String?): JsonElement? {
        if (fn.startsWith("solo_")) raise("Solo accounts are turned off.", "solo_disabled")
        val session = signedIn(bearer)
            ?: throw Fail(401, buildJsonObject { put("code", "PGRST301"); put("message", "JWT expired"); put("hint", null) })
        val me = session.agent
        if (fn == "mobile_temp_password_begin") return JsonPrimitive(a.str("p_current") == me.password)
        if (fn == "mobile_temp_password_done") {
            if (a.str("p_new") != me.password) raise("Set the new password first.")
            me.tempPassword = false
            return null
        }
        if (me.solo) raise("This is not a team account.", status = 403)
        if (me.tempPassword) raise("Set a new password first.", "temp_password", 403)
        if (fn == "mobile_register_device") return JsonPrimitive(register(session, a))
        val device = a.str("p_device")?.takeIf { it.isNotBlank() } ?: session.device
        if (device != null && device != me.device) {
            raise("You signed in on another phone. Log in again to work on this one.", "replaced_by_other_phone", 403)
        }
        return when (fn) {
            "mobile_session" -> session(me)
            "mobile_heartbeat" -> status(me)
            "agent_clock_in" -> null.also { clockIn(me) }
            "agent_clock_out" -> null.also { clockOut(me) }
            "set_paused" -> null.also { setPaused(me, a) }
            "mobile_next_lead" -> nextLead(me)
            "mobile_start_call" -> startCall(me, a)
            "mobile_call_ended" -> null.also { callOf(me, a)?.run {
                endedAt = endedAt ?: a.str("p_ended_at")?.let(::instant) ?: now()
                talkSeconds = a.int("p_talk_seconds") ?: talkSeconds
            } }
            "mobile_call_log_removed" -> null.also { callOf(me, a)?.logRemoved = a.bool("p_removed") }
            "mobile_save_result" -> saveResult(me, a)
            "mobile_whatsapp" -> whatsapp(me, a)
            "mobile_find_customer" -> find(a.str("p_text").orEmpty())
            "mobile_customer" -> card(lead(a.long("p_lead")))
            "mobile_save_customer_call" -> saveCustomerCall(a)
            else -> throw Fail(404, buildJsonObject {
                put("code", "PGRST202")
                put("message", "Could not find the function public.$fn in the schema cache")
            })
        }
    }

    /** One device id per agent and install; the newest registration is the agent's phone. */
    private fun register(session: Session, a: JsonObject): String {
        val install = a.str("p_install_id") ?: raise("Install id missing")
        val id = devices.getOrPut(session.agent.id to install) { "device-${devices.size + 1}" }
        session.agent.device = id
        session.device = id
        return id
    }

    private fun session(me: Agent) = buildJsonObject {
        put("agent", buildJsonObject { put("id", me.id); put("login_id", me.loginId); put("name", me.name) })
        put("company", buildJsonObject {
            put("code", company.code)
            put("name", company.name)
            put("timezone", company.timezone)
            put("language", company.language)
        })
        put("settings", company.settings)
        put("pause_reasons", data.pauseReasons)
        put("clock", buildJsonObject {
            put("clocked_in", me.clockedIn)
            put("since", me.since?.let(::iso))
            put("can_clock_in", hoursRefusal() == null)
            put("refusal", hoursRefusal())
        })
        put("status", status(me))
    }

    // ---- clock and pause -----------------------------------------------------------------------

    /** Null inside the company's calling hours (call_start..call_end in its time zone). */
    private fun hoursRefusal(): String? {
        val start = company.settings.str("call_start") ?: "00:00"
        val end = company.settings.str("call_end") ?: "24:00"
        val t = Instant.ofEpochMilli(now()).atZone(ZoneId.of(company.timezone)).toLocalTime()
        val m = t.hour * 60 + t.minute
        fun mins(s: String) = s.substringBefore(':').toInt() * 60 + s.substringAfter(':').toInt()
        return if (m >= mins(start) && m < mins(end)) null else "Calling hours are $start–$end."
    }

    private fun refusal(me: Agent): String? = hoursRefusal()
        ?: if (!me.clockedIn) "Clock in first." else if (me.paused) "You are paused. Press Start calling" else null

    private fun status(me: Agent) = buildJsonObject {
        put("clocked_in", me.clockedIn)
        put("paused", !me.clockedIn || me.paused)
        put("refused", refusal(me))
        put("server_time", iso(now()))
    }

    private fun clockIn(me: Agent) {
        hoursRefusal()?.let { raise(it) }
        if (me.clockedIn) return
        me.clockedIn = true
        me.paused = true
        me.since = now()
    }

    private fun clockOut(me: Agent) {
        me.clockedIn = false
        me.paused = false
        me.since = null
        me.parked = null
    }

    private fun setPaused(me: Agent, a: JsonObject) {
        if (!me.clockedIn) raise("Clock in first.")
        val paused = a.bool("p_paused") ?: raise("p_paused missing")
        val reason = a.str("p_reason")
        val note = a.str("p_note")
        if (paused && reason != null) {
            val r = data.pauseReasons.map { it.jsonObject }.firstOrNull { it.str("id") == reason }
                ?: raise("Pick a reason.")
            if (r.bool("needs_note") == true && note == null) raise("Add a short note for this reason.")
        }
        me.paused = paused
        me.pauseReason = reason.takeIf { paused }
        me.pauseNote = note.takeIf { paused }
    }

    // ---- leads and calls -----------------------------------------------------------------------

    private fun lead(id: Long?) = data.leads.firstOrNull { it.id == id } ?: raise("Customer not found")

    private fun callable(l: Lead, me: Agent) = l.status in CALLABLE && (l.nextCallAt ?: 0) <= now() &&
        data.agents.none { it !== me && it.parked == l.id }

    private fun openCall(me: Agent) = calls.lastOrNull { it.agent === me && it.result == null }

    private fun nextLead(me: Agent): JsonObject {
        openCall(me)?.let { c ->
            return buildJsonObject {
                put("lead", wire(c.lead))
                put("open_call", buildJsonObject {
                    put("call_id", c.id)
                    put("client_call_id", c.clientCallId)
                    put("started_at", iso(c.startedAt))
                    put("ended_at", c.endedAt?.let(::iso))
                })
            }
        }
        refusal(me)?.let { return buildJsonObject { put("refused", it) } }
        val kept = data.leads.firstOrNull { it.id == me.parked && callable(it, me) }
        val lead = kept ?: data.leads.filter { callable(it, me) }
            .sortedWith(compareBy({ CALLABLE.indexOf(it.status) }, { it.nextCallAt ?: Long.MAX_VALUE }, { it.id }))
            .firstOrNull()
        me.parked = lead?.id
        return buildJsonObject { if (lead == null) put("none", true) else put("lead", wire(lead)) }
    }

    private fun startCall(me: Agent, a: JsonObject): JsonObject {
        val id = a.str("p_client_call_id") ?: raise("p_client_call_id missing")
        val call = calls.firstOrNull { it.clientCallId == id && it.agent === me } ?: run {
            refusal(me)?.let { return buildJsonObject { put("refused", it) } }
            val lead = data.leads.firstOrNull { it.id == a.long("p_lead") && it.id == me.parked }
                ?: return buildJsonObject { put("refused", NOT_NEXT) }
            lead.attempts++
            // Not offered again for 15 minutes, until the result sets the real next time.
            lead.nextCallAt = now() + 15 * 60_000L
            Call(calls.size + 1L, id, me, lead, now(), a.int("p_sim_slot")).also { calls += it }
        }
        return buildJsonObject { put("call_id", call.id); put("phone", call.lead.phone) }
    }

    private fun callOf(me: Agent, a: JsonObject) =
        calls.firstOrNull { it.agent === me && it.clientCallId == a.str("p_client_call_id") }

    private fun option(code: String?) =
        data.results.map { it.jsonObject }.firstOrNull { it.str("code") == code && it.str("status") != null }

    private fun callback(a: JsonObject, status: String?): Long? {
        val at = a.str("p_callback_at")?.let(::instant)
        if (status == "callback" && (at == null || at <= now())) raise("Pick a callback time in the future")
        return at
    }

    private fun saveResult(me: Agent, a: JsonObject): JsonObject {
        val call = callOf(me, a) ?: raise("Call not found")
        if (call.result != null) return buildJsonObject { put("saved", true); put("already", true) }
        val opt = option(a.str("p_code")) ?: raise("Pick a valid result")
        var status = opt.str("status")!!
        val at = callback(a, status)
        val l = call.lead
        call.result = opt.str("code")
        call.endedAt = call.endedAt ?: a.str("p_ended_at")?.let(::instant) ?: now()
        call.talkSeconds = call.talkSeconds ?: a.int("p_talk_seconds")
        if (status == "retry" && l.attempts >= company.maxAttempts) status = "closed"
        change(l, status, at, a)
        history(l, "Call", opt.str("label"), a.str("p_notes"), a.str("p_saved_at")?.let(::instant))
        if (me.parked == l.id) me.parked = null
        // The customer asked for WhatsApp: the agent is taken off the phone to send it.
        if (status == "whatsapp" && me.clockedIn) me.paused = true
        return buildJsonObject { put("saved", true) }
    }

    private fun change(l: Lead, status: String, at: Long?, a: JsonObject) {
        l.status = status
        l.nextCallAt = when (status) {
            "callback" -> at
            "retry" -> now() + company.retryMinutes * 60_000L
            else -> null
        }
        l.callbackAt = if (status == "callback") at?.let(::iso) else null
        (a["p_fields"] as? JsonObject)?.let { l.values.putAll(it) }
    }

    private fun history(l: Lead, what: String, result: String?, note: String?, at: Long? = null) {
        l.history.add(0, buildJsonObject {
            put("at", iso(at ?: now()))
            put("what", what)
            put("result", result)
            put("note", note)
        })
    }

    private fun whatsapp(me: Agent, a: JsonObject): JsonObject {
        val l = callOf(me, a)?.lead ?: return buildJsonObject { put("refused", "Call not found") }
        val text = company.whatsappTemplate
            .replace("{customer}", l.name ?: "cik")
            .replace("{agent}", me.name.substringBefore(' '))
            .replace("{product}", l.product.orEmpty())
            .replace("{order_no}", l.orderNo.orEmpty())
        return buildJsonObject { put("phone", "60" + l.phone.drop(1)); put("text", text) }
    }

    private fun saveCustomerCall(a: JsonObject): JsonObject {
        val request = a.str("p_request_id") ?: raise("p_request_id missing")
        if (request in requests) return buildJsonObject { put("saved", true); put("already", true) }
        val l = lead(a.long("p_lead"))
        val code = a.str("p_code")?.takeIf { it.isNotBlank() }
        val opt = code?.let { option(it) ?: raise("Pick a valid status") }
        val note = a.str("p_notes")
        if (opt == null && note == null) raise("Nothing changed - add a note or pick another status")
        val at = callback(a, opt?.str("status"))
        if (opt != null) change(l, opt.str("status")!!, at, a) else (a["p_fields"] as? JsonObject)?.let { l.values.putAll(it) }
        history(l, if (opt != null) "Status changed" else "Note", opt?.str("label"), note)
        requests += request
        return buildJsonObject { put("saved", true) }
    }

    // ---- customers -----------------------------------------------------------------------------

    private fun find(text: String): JsonObject {
        var digits = text.filter { it.isDigit() }
        if (digits.startsWith("60") && digits.length >= 10) digits = "0" + digits.drop(2)
        val found = when {
            digits.length == 4 -> data.leads.filter { it.phone.endsWith(digits) }
            digits.length >= 9 -> data.leads.filter { it.phone == digits }
            else -> return buildJsonObject { put("refused", "Type the whole number, or exactly the last 4 digits") }
        }
        return buildJsonObject {
            put("customers", buildJsonArray {
                found.take(MAX_FOUND).forEach { l ->
                    add(buildJsonObject {
                        put("id", l.id)
                        put("name", l.name)
                        put("phone_last4", l.phone.takeLast(4))
                        put("product", l.product)
                        put("order_no", l.orderNo)
                        put("status", label(l.status))
                    })
                }
            })
            put("more", found.size > MAX_FOUND)
        }
    }

    private fun label(status: String) = STATUS_LABELS[status]
        ?: data.results.map { it.jsonObject }.firstOrNull { it.str("status") == status }?.str("label") ?: status

    private fun card(l: Lead) = buildJsonObject {
        val dnc = l.status == "dnc"
        put("lead", if (dnc) JsonObject(wire(l) + ("results" to JsonArray(emptyList()))) else wire(l))
        put("status_label", label(l.status))
        put("dnc", dnc)
        put("history", JsonArray(l.history))
    }

    /** The lead as the app reads it: the last 4 digits only, its result options and field values. */
    private fun wire(l: Lead): JsonObject {
        val own = json.encodeToJsonElement(l).jsonObject - "phone" - "values"
        return JsonObject(own + mapOf(
            "phone_last4" to JsonPrimitive(l.phone.takeLast(4)),
            "results" to data.results,
            "fields" to JsonArray(data.fields.map { f ->
                val v = l.values[f.jsonObject.str("key")]
                if (v == null) f else JsonObject(f.jsonObject + ("value" to v))
            }),
        ))
    }

    private companion object {
        @OptIn(ExperimentalSerializationApi::class)
        val json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            encodeDefaults = true
            namingStrategy = JsonNamingStrategy.SnakeCase
        }
        val CALLABLE = listOf("callback", "retry", "new")
        val STATUS_LABELS = mapOf("new" to "New", "retry" to "No answer", "closed" to "Max tries reached")
        const val NOT_NEXT = "This customer is not your next call any more. Get the next customer"
        const val MAX_FOUND = 20

        fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
        fun instant(s: String) = runCatching { Instant.parse(s).toEpochMilli() }.getOrNull()
        fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
        fun JsonObject.long(k: String) = str(k)?.toLongOrNull()
        fun JsonObject.int(k: String) = str(k)?.toIntOrNull()
        fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull
    }
}
