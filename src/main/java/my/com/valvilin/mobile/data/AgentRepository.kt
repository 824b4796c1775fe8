/*
 * Turns the app's backend actions into authenticated function calls and keeps the login session
 * that authorizes them. Almost every action goes through rpc, which gets a token from validToken,
 * sends the call, and on a 401 forces a refresh and retries once. The access token and its expiry
 * live only in memory, while the refresh token is persisted through storage, so a restarted app
 * rebuilds its access token on the first call. All reads and writes of this session state happen
 * under one mutex, and adopt is the single place where a new auth answer is stored.
 */
package my.com.valvilin.mobile.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// Default clock: current wall-clock time in milliseconds.
internal val systemClock: () -> Long = System::currentTimeMillis

/**
 * Owns the signed-in session: keeps the token fresh and logs the agent in and out.
 *
 * Token refresh and session changes are guarded by a mutex.
 */
class AgentRepository(
    private val api: SupabaseApi,
    private val storage: SessionStorage,
    private val emailDomain: String,
    private val now: () -> Long = systemClock,
) : CallingBackend {

    // Null until a sign-in or refresh succeeds, and after sign-out or a rejected refresh; because
    // it is not persisted, the first call after a restart always goes through a refresh.
    private var accessToken: String? = null

    /** When [accessToken] stops being good, as ms since epoch. */
    private var expiresAtMs: Long = 0

    // Based on the persisted refresh token, not the in-memory access token, so it stays true
    // across restarts and turns false only when the refresh token is cleared.
    val hasStoredLogin: Boolean get() = storage.loadRefreshToken() != null
    val loginId: String get() = storage.lastLoginId().orEmpty()

    // Mutex is not reentrant, so code already holding it (validToken, the sign-in paths) calls the
    // plain function adopt directly rather than anything that locks again.
    private val lock = Mutex()

    /** Logs in and remembers the login id. */
    suspend fun signIn(loginId: String, password: String) {
        // The network sign-in runs outside the lock, and only storing its answer is locked; if it
        // throws, neither the session nor the last login id changes.
        val answer = api.signIn(LoginId.email(loginId, emailDomain), password)
        lock.withLock { adopt(answer) }
        // Saved only after adopt succeeds, so loginId reflects the last successful agent login.
        storage.saveLastLoginId(loginId)
    }

    /** Says goodbye server-side (best effort) and forgets everything. */
    suspend fun signOut() {
        // The token is copied under the lock and the lock is released before the network call, so
        // a slow sign-out does not hold up other callers.
        val token = lock.withLock { accessToken }
        // Every failure of the server call is swallowed, so the local session is cleared even when
        // offline.
        runCatching { if (token != null) api.signOut(token) }
        lock.withLock {
            accessToken = null
            expiresAtMs = 0
            // With the refresh token gone, the next validToken throws NotSignedInException and
            // hasStoredLogin becomes false.
            storage.saveRefreshToken(null)
        }
    }

    override suspend fun session(): MobileSession =
        decode(rpc("mobile_session"))

    /** Returns the device id the server answered with. */
    suspend fun registerDevice(
        model: String,
        androidVersion: String,
        versionCode: Int,
        versionName: String,
    ): String = rpc(
        "mobile_register_device",
        buildJsonObject {
            // The install id comes from storage, so repeated registrations from one install send
            // the same id.
            put("p_install_id", storage.installId())
            // Values are cut to fit, for example a 95-character model name is sent as its first 80
            // characters.
            put("p_model", model.take(80))
            put("p_android_version", androidVersion.take(20))
            put("p_app_version_code", versionCode)
            put("p_app_version_name", versionName)
        },
    )?.jsonPrimitive?.content ?: throw ApiException("Empty answer", 500)

    override suspend fun heartbeat(deviceId: String, versionCode: Int): Status =
        decode(
            rpc(
                "mobile_heartbeat",
                buildJsonObject {
                    put("p_device", deviceId.text())
                    put("p_app_version_code", versionCode)
                },
            ),
        )

    override suspend fun clockIn() {
        rpc("agent_clock_in")
    }

    override suspend fun clockOut() {
        rpc("agent_clock_out")
    }

    override suspend fun setPaused(paused: Boolean, reasonId: String?, note: String?) {
        rpc(
            "set_paused",
            buildJsonObject {
                put("p_paused", paused)
                put("p_reason", reasonId.text())
                // A blank note is sent as null: "  " trims to "", ifEmpty turns it into null, and
                // text() writes JSON null.
                put("p_note", note?.trim()?.ifEmpty { null}.text())
            },
        )
    }

    override suspend fun nextLead(): NextLeadAnswer =
        decode(rpc("mobile_next_lead"))

    override suspend fun startCall(
        leadId: Long,
        clientCallId: String,
        deviceId: String,
        simSlot: Int?,
    ): StartCallAnswer = decode(
        rpc(
            "mobile_start_call",
            buildJsonObject {
                put("p_lead", leadId)
                put("p_client_call_id", clientCallId)
                put("p_device", deviceId.text())
                // A missing SIM slot is sent as an explicit JSON null rather than left out.
                put("p_sim_slot", simSlot?.let { JsonPrimitive(it) } ?: JsonNull)
            },
        ),
    )

    override suspend fun callEnded(clientCallId: String, talkSeconds: Int?, endedAt: String?) {
        rpc(
            "mobile_call_ended",
            buildJsonObject {
                put("p_client_call_id", clientCallId)
                put("p_talk_seconds", talkSeconds?.let { JsonPrimitive(it) } ?: JsonNull)
                put("p_ended_at", endedAt.text())
            },
        )
    }

    override suspend fun saveResult(
        clientCallId: String,
        code: String,
        notes: String?,
        callbackAt: String?,
        talkSeconds: Int?,
        endedAt: String?,
        fields: JsonObject?,
        savedAt: String?,
    ): SaveAnswer = decode(
        rpc(
            "mobile_save_result",
            buildJsonObject {
                put("p_client_call_id", clientCallId)
                put("p_code", code)
                put("p_notes", notes?.trim()?.takeIf { it.isNotEmpty() }.text())
                put("p_callback_at", callbackAt.text())
                put("p_talk_seconds", talkSeconds?.let { JsonPrimitive(it) } ?: JsonNull)
                put("p_ended_at", endedAt.text())
                // An empty map is sent as null, so the server sees the same value for no fields
                // and for {}.
                put("p_fields", if (fields != null && fields.isNotEmpty()) fields else JsonNull)
                // Unlike the other optional values, a missing save time leaves p_saved_at out of
                // the arguments entirely instead of sending null.
                if (savedAt != null) put("p_saved_at", savedAt)
            },
        ),
    )

    override suspend fun callLogRemoved(clientCallId: String, removed: Boolean) {
        rpc(
            "mobile_call_log_removed",
            buildJsonObject {
                put("p_client_call_id", clientCallId)
                put("p_removed", removed)
            },
        )
    }

    override suspend fun whatsapp(clientCallId: String): WhatsAppAnswer = decode(
        rpc(
            "mobile_whatsapp",
            buildJsonObject { put("p_client_call_id", clientCallId) },
        ),
    )

    // Only surrounding whitespace is removed from the search text; an all-space search is sent as
    // an empty string.
    override suspend fun findCustomer(text: String): FindCustomerAnswer =
        decode(
            rpc(
                "mobile_find_customer",
                buildJsonObject { put("p_text", text.trim()) },
            ),
        )

    override suspend fun customer(leadId: Long): CustomerCard =
        decode(
            rpc(
                "mobile_customer",
                buildJsonObject { put("p_lead", leadId) },
            ),
        )

    override suspend fun saveCustomerCall(
        requestId: String,
        leadId: Long,
        code: String?,
        notes: String?,
        callbackAt: String?,
        fields: JsonObject?,
    ): SaveAnswer = decode(
        rpc(
            "mobile_save_customer_call",
            buildJsonObject {
                put("p_request_id", requestId)
                put("p_lead", leadId)
                // A null code is sent as JSON null.
                put("p_code", code.text())
                put("p_notes", notes?.trim()?.takeIf { it.isNotEmpty() }.text())
                put("p_callback_at", callbackAt.text())
                put("p_fields", if (fields != null && fields.isNotEmpty()) fields else JsonNull)
            },
        ),
    )

    /** Starts a temporary-password change. Returns the server's answer, false when there is none. */
    suspend fun tempPasswordBegin(current: String): Boolean = rpc(
        "mobile_temp_password_begin",
        buildJsonObject { put("p_current", current) },
    )?.jsonPrimitive?.boolean ?: false

    /**
     * Sets the agent's own new password, trying once more with a refreshed
     * token when the server answers 401.
     */
    @Suppress("ThrowsCount")
    suspend fun saveOwnPassword(newPassword: String) {
        // This call goes straight to api.updatePassword rather than rpc, so it repeats rpc's
        // refresh-and-retry-once rule itself.
        val token = validToken(forceRefresh = false)
        try {
            api.updatePassword(token, newPassword)
        } catch (e: ApiException) {
            if (e.status != 401) throw e
            // A second failure, including another 401, propagates to the caller.
            api.updatePassword(validToken(forceRefresh = true), newPassword)
        }
    }

    /** Finishes a temporary-password change with the new password. */
    suspend fun tempPasswordDone(newPassword: String) {
        rpc(
            "mobile_temp_password_done",
            buildJsonObject { put("p_new", newPassword) },
        )
    }

    // ---- solo accounts -----------------------------------------------------

    /** Logs in to a solo account. */
    suspend fun signInSolo(licenceKey: String, password: String) {
        // The last login id is not saved here, so loginId keeps the last agent login even after a
        // solo sign-in.
        val answer = api.signIn(SoloLogin.address(licenceKey, emailDomain), password)
        lock.withLock { adopt(answer) }
    }

    /** The licence id of the current session. */
    suspend fun soloWhoami(): String =
        rpc("solo_whoami")?.jsonObject?.get("licence_id")
            ?.jsonPrimitive?.contentOrNull
            ?: throw ApiException("Empty answer", 500)

    /** Opens a solo session for this install. */
    suspend fun soloSession(model: String, versionCode: Int): SoloAnswer = decode(
        rpc(
            "solo_session",
            buildJsonObject {
                put("p_install_id", storage.installId())
                put("p_model", model.take(80))
                put("p_version_code", versionCode)
            },
        ),
    )

    /** Checks the solo account's state for this app version. */
    suspend fun soloCheck(versionCode: Int): SoloAnswer = decode(
        rpc(
            "solo_check",
            buildJsonObject { put("p_version_code", versionCode) },
        ),
    )

    /** Starts a temporary-password change. Returns the server's answer, false when there is none. */
    suspend fun soloTempPasswordBegin(current: String): Boolean = rpc(
        "solo_temp_password_begin",
        buildJsonObject { put("p_current", current) },
    )?.jsonPrimitive?.boolean ?: false

    /** Finishes a temporary-password change with the new password. */
    suspend fun soloTempPasswordDone(newPassword: String) {
        rpc(
            "solo_temp_password_done",
            buildJsonObject { put("p_new", newPassword) },
        )
    }

    // ---- plumbing ----------------------------------------------------------

    private fun String?.text(): JsonElement = if (this != null) JsonPrimitive(this) else JsonNull

    /** Decodes the answer into a typed object, failing when there is none. */
    private inline fun <reified T> decode(answer: JsonElement?): T =
        appJson.decodeFromJsonElement<T>(answer ?: throw ApiException("Empty answer", 500))

    /**
     * Runs a backend function, refreshing the token and trying once more on a 401.
     *
     * Returns the raw answer element, which may be null.
     */
    @Suppress("ThrowsCount")
    private suspend fun rpc(
        function: String,
        args: JsonObject = JsonObject(emptyMap()),
    ): JsonElement? {
        // The token is obtained before the try, so the catch below handles only failures of the
        // call itself.
        val token = validToken(forceRefresh = false)
        return try {
            api.rpc(function, args, token)
        } catch (e: ApiException) {
            // Only a 401 leads to a retry, and only once; any other status, or a failure of the
            // retry, reaches the caller.
            if (e.status != 401) throw e
            // The forced refresh happens even if another coroutine refreshed while this call was
            // in flight, which costs one extra refresh but never reuses the rejected token.
            api.rpc(function, args, validToken(forceRefresh = true))
        }
    }

    /**
     * A token that is good right now, refreshed under the lock when it is missing,
     * forced, or within a minute of expiring.
     */
    @Suppress("ThrowsCount")
    private suspend fun validToken(forceRefresh: Boolean): String = lock.withLock {
        val current = accessToken
        // With expiresAtMs at 1,000,000 and the 60,000 ms margin, the cached token is returned
        // while now is below 940,000; from 940,000 on it is refreshed early.
        if (!forceRefresh && current != null && now() < expiresAtMs - FRESHNESS_MARGIN_MS) {
            return@withLock current
        }
        // Without a stored refresh token there is no way to get a new access token, so the caller
        // is treated as signed out.
        val stored = storage.loadRefreshToken() ?: throw NotSignedInException()
        val refreshed = try {
            api.refresh(stored)
        } catch (e: ApiException) {
            // Only 4xx answers end the session; 5xx and other errors are rethrown with the refresh
            // token kept, so a later call can try again.
            if (e.status in 400..499) {
                // A 4xx means the refresh token is no longer accepted.
                accessToken = null
                // Clearing the stored refresh token makes hasStoredLogin false; expiresAtMs is
                // left as is but is never used while accessToken is null.
                storage.saveRefreshToken(null)
                throw NotSignedInException()
            }
            throw e
        }
        // adopt also stores the refresh token from this answer, replacing the one just used.
        adopt(refreshed)
        // Callers waiting on the lock run afterwards and find this fresh token, so concurrent
        // calls share one refresh.
        refreshed.accessToken
    }

    // Must run while the lock is held, and it cannot take the lock itself because it is not a
    // suspending function.
    private fun adopt(answer: AuthResponse) {
        accessToken = answer.accessToken
        // The expiry comes from this device's clock: an expiresIn of 3600 seconds read at now =
        // 5,000 gives expiresAtMs = 3,605,000.
        expiresAtMs = now() + answer.expiresIn * MS_PER_SECOND
        storage.saveRefreshToken(answer.refreshToken)
    }

    private companion object {
        /**
         * A token is refreshed once it is within a minute of its expiry, so calls in flight do not
         * carry a token about to lapse.
         */
        const val FRESHNESS_MARGIN_MS = 60_000L
        const val MS_PER_SECOND = 1000L
    }
}
