/*
 * Stand-in for Google Drive's REST API (stubs/drive, not Google's server): a small file store on
 * 127.0.0.1 for tests and tries, serving the calls DriveClient makes under its base address:
 * list files by the `q` filters it sends (appProperties has {…} and trashed=false) with page
 * tokens, make a folder, a resumable upload (POST for the session, an absolute Location, then one
 * PUT of the bytes), download by alt=media, and PATCH trashed. Any non-blank bearer token is taken
 * (the Google sign-in stand-in makes one per install) unless it was revoked; the errors come in
 * Drive's shapes.
 */
package stubs.drive

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** `DriveServer().start()` listens on a free port of 127.0.0.1; [url] is the base address for the app. */
class DriveServer {
    /** One file in the store; [bytes] is null for a folder. */
    class File(
        val id: String,
        val name: String,
        val mimeType: String,
        val appProperties: Map<String, String>,
        var bytes: ByteArray?,
        var trashed: Boolean = false,
    )

    private val files = LinkedHashMap<String, File>()
    private val sessions = HashMap<String, File>()
    /** Tokens that get 401, as after Google took the app's access away. */
    val revoked = mutableSetOf<String>()
    private var http: HttpServer? = null

    val url: String get() = "http://127.0.0.1:${http!!.address.port}/"

    /** The files as stored now, trashed ones too, in the order they were made. */
    @Synchronized fun files(): List<File> = files.values.toList()

    fun start(): DriveServer = apply {
        http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/") { x -> answer(x) }
            it.start()
        }
    }

    fun stop() { http?.stop(0) }

    private fun answer(x: HttpExchange) = x.use {
        val (code, body) = try {
            synchronized(this) { route(x) }
        } catch (e: Exception) {
            400 to error(400, "badRequest")
        }
        val bytes = when (body) {
            is ByteArray -> body
            else -> body.toString().toByteArray().also { x.responseHeaders.add("Content-Type", "application/json; charset=UTF-8") }
        }
        x.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) x.responseBody.write(bytes)
    }

    private fun route(x: HttpExchange): Pair<Int, Any> {
        val token = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (token.isNullOrBlank() || token in revoked) return 401 to error(401, "authError")
        val path = x.requestURI.rawPath
        val query = (x.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        val fileId = path.removePrefix("/drive/v3/files/").takeIf { it != path && it.isNotEmpty() }
        return when {
            x.requestMethod == "GET" && path == "/drive/v3/files" -> 200 to list(query)
            x.requestMethod == "POST" && path == "/drive/v3/files" -> {
                val f = make(json(x), null)
                files[f.id] = f
                200 to buildJsonObject { put("id", f.id) }
            }
            x.requestMethod == "POST" && path == "/upload/drive/v3/files" && query["uploadType"] == "resumable" -> {
                val session = UUID.randomUUID().toString()
                sessions[session] = make(json(x), ByteArray(0))
                x.responseHeaders.add("Location", "${url}upload/drive/v3/files?uploadType=resumable&upload_id=$session")
                200 to ""
            }
            x.requestMethod == "PUT" && path == "/upload/drive/v3/files" -> {
                val f = sessions.remove(query["upload_id"]) ?: return 404 to error(404, "notFound")
                f.bytes = x.requestBody.readBytes()
                files[f.id] = f
                200 to buildJsonObject { put("id", f.id); put("name", f.name); put("size", f.bytes!!.size.toString()) }
            }
            fileId != null && x.requestMethod == "GET" && query["alt"] == "media" ->
                files[fileId]?.bytes?.let { 200 to it } ?: (404 to error(404, "notFound"))
            fileId != null && x.requestMethod == "PATCH" -> {
                val f = files[fileId] ?: return 404 to error(404, "notFound")
                json(x)["trashed"]?.jsonPrimitive?.booleanOrNull?.let { f.trashed = it }
                200 to buildJsonObject { put("id", f.id) }
            }
            else -> 404 to error(404, "notFound")
        }
    }

    private fun json(x: HttpExchange): JsonObject = Json.parseToJsonElement(x.requestBody.readBytes().decodeToString()).jsonObject

    /** A file from its metadata; each parent named must be a folder in the store. */
    private fun make(meta: JsonObject, bytes: ByteArray?): File {
        meta["parents"]?.jsonArray?.forEach { require(files[it.jsonPrimitive.content]?.let { f -> f.bytes == null } == true) { "No such folder" } }
        return File(
            UUID.randomUUID().toString().replace("-", ""),
            meta["name"]?.jsonPrimitive?.content ?: "Untitled",
            meta["mimeType"]?.jsonPrimitive?.content ?: "application/octet-stream",
            meta["appProperties"]?.jsonObject?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap(),
            bytes,
        )
    }

    /** `q` is clauses joined by " and ": appProperties has { key='K' and value='V' }, trashed=false. */
    private fun list(query: Map<String, String>): JsonObject {
        val q = query["q"] ?: ""
        val wanted = PROPERTY.findAll(q).map { it.groupValues[1] to it.groupValues[2] }.toList()
        val rest = PROPERTY.replace(q, "").split(" and ").map { it.trim() }.filter { it.isNotEmpty() }
        require(rest.all { it == "trashed=false" }) { "Unknown filter" }
        val found = files.values.filter { f ->
            (rest.isEmpty() || !f.trashed) && wanted.all { (k, v) -> f.appProperties[k] == v }
        }
        val from = query["pageToken"]?.toInt() ?: 0
        val size = query["pageSize"]?.toInt() ?: 100
        val page = found.drop(from).take(size)
        return buildJsonObject {
            if (from + size < found.size && "nextPageToken" in (query["fields"] ?: "")) put("nextPageToken", (from + size).toString())
            put("files", buildJsonArray {
                page.forEach { f ->
                    add(buildJsonObject {
                        put("id", f.id)
                        put("name", f.name)
                        put("mimeType", f.mimeType)
                        f.bytes?.let { put("size", it.size.toString()) }
                        put("appProperties", JsonObject(f.appProperties.mapValues { JsonPrimitive(it.value) }))
                    })
                }
            })
        }
    }

    private fun error(code: Int, reason: String) = buildJsonObject {
        put("error", buildJsonObject {
            put("code", code)
            put("errors", buildJsonArray { add(buildJsonObject { put("reason", reason) }) })
        })
    }

    private companion object {
        val PROPERTY = Regex("""appProperties has \{ key='([^']*)' and value='([^']*)' \}""")
    }
}
