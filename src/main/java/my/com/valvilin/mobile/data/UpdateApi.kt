/*
 * Fetches the server's published app version on the IO dispatcher and returns a VersionInfo, or
 * null, for UpdateRule.need to turn into a decision. The blocking OkHttp call, the status check
 * and the JSON decode all sit inside one try, so every failure path gives the same null.
 */
package my.com.valvilin.mobile.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads the backend's `GET /api/app-version`. Unlike [SupabaseApi] it never
 * attaches an `Authorization` header. Network and parse failures yield null,
 * meaning "treat as up to date".
 */
class UpdateApi(
    private val baseUrl: String,
    private val client: OkHttpClient = SupabaseApi.defaultClient(),
) {
    suspend fun check(): VersionInfo? = withContext(Dispatchers.IO) {
        // A blank base URL returns null without touching the network.
        if (baseUrl.isBlank()) return@withContext null
        try {
            // Trailing slashes are trimmed, so a base of "host/" still gives
            // "host/api/app-version".
            val request = Request.Builder()
                .url(baseUrl.trimEnd('/') + "/api/app-version")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                appJson.decodeFromString(
                    VersionInfo.serializer(),
                    response.body.string(),
                )
            }
        } catch (_: IOException) {
            null
        } catch (_: IllegalArgumentException) {
            null // malformed body (SerializationException extends IAE)
        }
    }
}
