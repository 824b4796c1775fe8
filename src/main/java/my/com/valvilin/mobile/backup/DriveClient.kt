/*
 * Keeps backup files in one Google Drive folder through blocking OkHttp calls to the Drive v3 REST
 * API. Nearly every request goes through call, which adds the bearer token and passes the response
 * to check; check turns failed status codes into DriveNeedsGoogle or DriveProblem. Files are found
 * by their appProperties, not their names. The folder carries the folder kind, and each backup
 * carries the backup kind, the checked account id, its creation time and its counts, which
 * backups() reads back into Backup values. Call folder() before upload(), because upload() needs
 * the folder id as the parent.
 */
package my.com.valvilin.mobile.backup

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Puts backups in Google Drive and gets one back.
 *
 * All of this is blocking: run it off the main thread.
 */
class DriveClient(
    private val http: OkHttpClient,
    private val token: String,
    private val base: HttpUrl = "https://www.googleapis.com/".toHttpUrl(),
) {

    /** The folder backups go in, made the first time. */
    fun folder(): String {
        // The folder is found by its appProperties marker, so renaming it in Drive doesn't lead to
        // a second folder being made. If several folders match, the first one listed is used.
        val found = list(
            query = "appProperties has { key='anzKind' and value='$FOLDER' } and trashed=false",
            fields = "files(id)",
        ).firstOrNull()
        if (found != null) return found.string("id")!!

        // Only metadata is sent, with no content, so Drive makes an empty folder. Because of
        // fields=id, the answer holds just the new id.
        return call(
            files()
                .addQueryParameter("fields", "id")
                .build()
                .let { Request.Builder().url(it) }
                .post(
                    buildJsonObject {
                        put("name", FOLDER_NAME)
                        put("mimeType", "application/vnd.google-apps.folder")
                        put("appProperties", buildJsonObject { put(KIND, FOLDER) })
                    }.toString().toRequestBody(JSON),
                ),
        ).string("id")!!
    }

    /** Sends one copy to the folder, as a resumable upload. */
    fun upload(folder: String, name: String, file: File, header: BackupHeader): Backup {
        val account = header.account ?: error("A backup without an account")
        // checkAccount throws IllegalArgumentException for ids it rejects, before any network
        // request is made.
        val owner = checkAccount(account)

        val metadata = buildJsonObject {
            put("name", name)
            put("mimeType", "application/octet-stream")
            put("parents", buildJsonArray { add(JsonPrimitive(folder)) })
            put(
                "appProperties",
                buildJsonObject {
                    put(KIND, BACKUP)
                    put(ACCOUNT, owner)
                    // appProperties values are strings. backup() parses this one back with
                    // toLongOrNull, and a file whose value won't parse is left out of backups().
                    put(CREATED, header.createdAt.toString())
                    put(CUSTOMERS, header.counts.customers.toString())
                    put(LISTS, header.counts.lists.toString())
                },
            )
        }

        // The path sits under the upload prefix, not drive/v3, so files() can't build it.
        val open = base.newBuilder("upload/drive/v3/files")!!
            .addQueryParameter("uploadType", "resumable")
            .addQueryParameter("fields", "id,name,size")
            .build()

        // The first request only opens the session; its Location is where the bytes go.
        val location = http.newCall(
            open.let { Request.Builder().url(it) }
                .post(metadata.toString().toRequestBody(JSON))
                .header("X-Upload-Content-Type", "application/octet-stream")
                .header("X-Upload-Content-Length", file.length().toString())
                .auth()
                .build(),
        ).execute().use { response ->
            check(response)
            // A successful answer without a Location header is treated the same as a refused
            // upload.
            response.header("Location")
                ?: throw DriveProblem("Google Drive didn't take the upload. Try again.")
        }

        // The PUT goes to the session URL exactly as given, and call adds the Authorization
        // header. Its body carries id, name and size, as asked for by fields on the opening
        // request.
        val done = call(
            Request.Builder().url(location).put(
                file.asRequestBody("application/octet-stream".toMediaType()),
            ),
        )

        // If Drive leaves out name or size, the requested name or the local file length is used
        // instead. Drive sends size as a string.
        return Backup(
            id = done.string("id")
                ?: throw DriveProblem("Google Drive didn't take the upload. Try again."),
            name = done.string("name") ?: name,
            createdAt = header.createdAt,
            customers = header.counts.customers,
            lists = header.counts.lists,
            size = done.string("size")?.toLongOrNull() ?: file.length(),
        )
    }

    /** Every backup this account has, newest first. */
    fun backups(account: String): List<Backup> {
        // The id is checked before it goes into the query string, so a quote can never end a value
        // early.
        val mine = checkAccount(account)
        val query = "appProperties has { key='$KIND' and value='$BACKUP' } " +
            "and appProperties has { key='$ACCOUNT' and value='$mine' } and trashed=false"
        // nextPageToken has to be among the fields, or list() sees no token and stops after the
        // first page.
        return list(query, "nextPageToken,files($FIELDS)")
            .mapNotNull { o -> backup(o) }
            .sortedByDescending { it.createdAt }
    }

    /** Straight to a file, without holding it in memory. */
    fun download(id: String, to: File) {
        // alt=media makes Drive return the file's bytes rather than its metadata JSON.
        val url = files()
            .addPathSegment(id)
            .addQueryParameter("alt", "media")
            .build()

        http.newCall(url.let { Request.Builder().url(it) }.get().auth().build()).execute().use { response ->
            if (response.code == 404) {
                throw DriveProblem("That backup is no longer in Google Drive.")
            }
            check(response)
            // The target is opened only after a successful status, so a refused request leaves an
            // existing file as it was. A failure during the copy leaves part of the file written.
            to.outputStream().use { output ->
                response.body.byteStream().use { it.copyTo(output, 65536) }
            }
        }
    }

    /** Binned, not destroyed. */
    fun bin(id: String) {
        // Drive moves the file to its bin, where it can still be restored. backups() skips it
        // because of trashed=false.
        call(
            files()
                .addPathSegment(id)
                .addQueryParameter("fields", "id")
                .build()
                .let { Request.Builder().url(it) }
                .patch("""{"trashed":true}""".toRequestBody(JSON)),
        )
    }

    /** Shortcut for the v3 files collection. */
    private fun files(): HttpUrl.Builder = base.newBuilder("drive/v3/files")!!

    /** Everything for a query, every page. */
    private fun list(query: String, fields: String): List<JsonObject> {
        // Pages of 100 are fetched until there is no token or at least MAX_FILES are collected. A
        // whole page is added before the check, so the total can go past 1000 by up to 99.
        val all = ArrayList<JsonObject>()
        var next: String? = null
        do {
            val url = files()
                .addQueryParameter("q", query)
                .addQueryParameter("spaces", "drive")
                .addQueryParameter("fields", fields)
                .addQueryParameter("pageSize", "100")
                .apply { next?.let { addQueryParameter("pageToken", it) } }
                .build()

            val page = call(url.let { Request.Builder().url(it) }.get())
            page["files"]?.jsonArray?.forEach { all += it.jsonObject }
            // string() gives null when the token is absent or JSON null, and that ends the loop.
            next = page.string("nextPageToken")
        } while (next != null && all.size < MAX_FILES)
        return all
    }

    /** A listed file as a backup, or null when its properties don't read as one. */
    private fun backup(o: JsonObject): Backup? {
        // Files with no appProperties, or with a created value that isn't a number, are skipped.
        // Missing counts and size fall back to 0, and a missing name to empty.
        val properties = o["appProperties"]?.jsonObject ?: return null
        val createdAt = properties.string(CREATED)?.toLongOrNull() ?: return null
        return Backup(
            id = o.string("id") ?: return null,
            name = o.string("name").orEmpty(),
            createdAt = createdAt,
            customers = properties.string(CUSTOMERS)?.toIntOrNull() ?: 0,
            lists = properties.string(LISTS)?.toIntOrNull() ?: 0,
            size = o.string("size")?.toLongOrNull() ?: 0,
        )
    }

    /** One round trip. An empty body is an empty object. */
    private fun call(request: Request.Builder): JsonObject =
        http.newCall(request.auth().build()).execute().use { response ->
            check(response)
            // A blank body becomes an empty object, so callers reading keys get null rather than a
            // parse error.
            response.body.string().takeIf { it.isNotBlank() }
                ?.let { BackupFile.json.parseToJsonElement(it).jsonObject }
                ?: JsonObject(emptyMap())
        }

    private fun Request.Builder.auth(): Request.Builder =
        header("Authorization", "Bearer $token")

    /** Turns a failed answer into the matching exception. */
    @Throws(DriveNeedsGoogle::class, DriveProblem::class)
    private fun check(response: Response) {
        if (response.isSuccessful) return
        // peekBody reads at most 16 KiB without using up the body. If reading or parsing fails,
        // reason is null and the generic message is thrown.
        val body = runCatching { response.peekBody(16 * 1024).string() }.getOrDefault("")
        val reason = runCatching {
            BackupFile.json.parseToJsonElement(body).jsonObject["error"]?.jsonObject
                ?.get("errors")?.jsonArray?.firstOrNull()?.jsonObject?.string("reason")
        }.getOrNull()

        // A 401 always means the user has to sign in to Google again. A 403 counts as a sign-in
        // problem only for the listed reasons. For example, a 403 with reason rateLimitExceeded
        // ends as "Google Drive didn't answer (403)".
        when {
            response.code == 401 -> throw DriveNeedsGoogle()
            response.code == 403 && reason in setOf(
                "insufficientPermissions",
                "insufficientScopes",
                "authError",
            ) -> throw DriveNeedsGoogle()
            response.code == 403 && reason == "storageQuotaExceeded" ->
                throw DriveProblem("Your Google Drive is full. Make space in it, then back up again.")
        }
        throw DriveProblem("Google Drive didn't answer (${response.code}). Try again later.")
    }

    /**
     * createdAt is in epoch milliseconds, as text() reads it with ofEpochMilli, and size is in
     * bytes.
     */
    data class Backup(
        val id: String,
        val name: String,
        val createdAt: Long,
        val customers: Int,
        val lists: Int,
        val size: Long,
    )

    companion object {
        const val FOLDER_NAME = "Cepat Call backups"
        private const val MAX_FILES = 1000

        /**
         * These keys and values are stored in Drive and matched by queries. Changing them hides
         * the folder and the backups already made from this code.
         */
        const val KIND = "anzKind"
        const val BACKUP = "solo-backup"
        const val FOLDER = "backup-folder"

        const val ACCOUNT = "anzAccount"
        const val CREATED = "anzCreated"
        const val CUSTOMERS = "anzCustomers"
        const val LISTS = "anzLists"

        private const val FIELDS = "id,name,size,appProperties"

        private val JSON = "application/json; charset=UTF-8".toMediaType()

        /**
         * Account ids are written into a query, so only lowercase hex
         * digits and dashes get through.
         */
        fun checkAccount(uid: String): String {
            val clean = uid.lowercase()
            // For example, "ABCDEF12-3456" lowercases to "abcdef12-3456" and passes. "abc" is too
            // short and fails.
            require(clean.matches(Regex("[0-9a-f-]{8,64}"))) { "Not an account id" }
            return clean
        }

        /** A backup as it's put on screen. */
        fun text(backup: Backup, zone: ZoneId): String {
            // The month name follows the default locale. For example, createdAt 0 in UTC shows as
            // "1 Jan 1970 00:00" in an English locale.
            val day = Instant.ofEpochMilli(backup.createdAt)
                .atZone(zone)
                .format(DateTimeFormatter.ofPattern("d MMM yyyy HH:mm"))
            return "$day · ${BackupNames.count(backup.customers, "customer")} · ${BackupNames.count(backup.lists, "list")}"
        }
    }
}

/*
 * Reads one key of a JSON object as text. Absent keys, JSON null, arrays and objects all give
 * null.
 */
internal fun JsonObject.string(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
