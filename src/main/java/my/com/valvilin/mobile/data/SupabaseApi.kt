/*
 * The HTTP client of the team server: auth (password and refresh-token sign-in, logout, password
 * change) and the server functions under /rest/v1/rpc. Every call carries the apikey header, and a
 * Bearer token where one is given. A failed connection becomes NetworkException; an answer outside
 * 2xx becomes ApiException with the server's message, the HTTP status and the error's hint.
 */
package my.com.valvilin.mobile.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class SupabaseApi(
    private val url: String,
    private val anonKey: String,
    private val client: OkHttpClient = defaultClient(),
) {
    suspend fun signIn(email: String, password: String): AuthResponse = auth(
        "auth/v1/token?grant_type=password",
        buildJsonObject {
            put("email", email)
            put("password", password)
        },
    )

    suspend fun refresh(refreshToken: String): AuthResponse =
        auth("auth/v1/token?grant_type=refresh_token", buildJsonObject { put("refresh_token", refreshToken) })

    suspend fun signOut(accessToken: String) {
        send("POST", "auth/v1/logout", JsonObject(emptyMap()), accessToken)
    }

    suspend fun updatePassword(accessToken: String, newPassword: String) {
        send("PUT", "auth/v1/user", buildJsonObject { put("password", newPassword) }, accessToken)
    }

    /** Runs a server function; an empty or JSON null answer (a void function) gives null. */
    suspend fun rpc(fn: String, args: JsonObject, token: String): JsonElement? =
        send("POST", "rest/v1/rpc/$fn", args, token)?.let { appJson.parseToJsonElement(it) }?.takeIf { it !is JsonNull }

    private suspend fun auth(path: String, body: JsonObject): AuthResponse =
        appJson.decodeFromString(AuthResponse.serializer(), send("POST", path, body, null) ?: throw ApiException("Empty answer", 500))

    /** Sends one call and returns the answer's text, null when it is empty. */
    private suspend fun send(method: String, path: String, body: JsonObject, token: String?): String? =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url.trimEnd('/') + "/" + path)
                .header("apikey", anonKey)
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .method(method, body.toString().toRequestBody(JSON))
                .build()
            try {
                client.newCall(request).execute().use { response ->
                    val text = response.body.string()
                    if (!response.isSuccessful) throw failure(response.code, text)
                    text.ifBlank { null }
                }
            } catch (e: IOException) {
                throw NetworkException(e)
            }
        }

    private fun failure(status: Int, body: String): ApiException {
        val error = runCatching { appJson.decodeFromString(ApiError.serializer(), body) }.getOrNull() ?: ApiError()
        val message = listOf(error.message, error.errorDescription, error.msg).firstOrNull { !it.isNullOrBlank() }
        return ApiException(message ?: "The server answered $status. Try again.", status, error.hint ?: error.errorCode)
    }

    companion object {
        private val JSON = "application/json".toMediaType()
        private val shared by lazy { OkHttpClient() }

        /** One client for the app, so calls share its connections. */
        fun defaultClient(): OkHttpClient = shared
    }
}
