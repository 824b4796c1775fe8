/*
 * Takes files other apps pass in through VIEW or SEND intents, copies their bytes into a private
 * directory and later hands back the most recent copy. A caller checks the intent with
 * isFileIntent, gets its URI from uriOf, then calls copy, which streams the bytes to disk under a
 * size cap and a timestamp-prefixed safe name. waiting and clear read and prune that same
 * directory, so waiting only finds something after a successful copy.
 */
package my.com.valvilin.mobile.imports

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.OpenableColumns
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Files other apps hand to us through "Open with" (VIEW) or a share (SEND)
 * arrive as a URI. They are copied into a directory of our own and kept
 * for a day, then treated as gone.
 */
object IncomingFiles {

    private const val DIR = "import-files"
    /**
     * waiting deletes copies whose last-modified time is at least this old.
     */
    private val WAIT_MS = TimeUnit.HOURS.toMillis(24)

    /**
     * mkdirs runs on every call, so callers never get a missing directory.
     */
    fun dir(ctx: Context): File = File(ctx.filesDir, DIR).apply { mkdirs() }

    /** Whether this intent carries a file we can import. */
    fun isFileIntent(intent: Intent?): Boolean =
        intent?.action == Intent.ACTION_VIEW || intent?.action == Intent.ACTION_SEND

    fun uriOf(intent: Intent?): Uri? = when (intent?.action) {
        Intent.ACTION_VIEW -> intent?.data
        // API 33 and later use the typed lookup. Older versions use the untyped call with a safe
        // cast, which gives null if the extra isn't a Uri.
        Intent.ACTION_SEND -> if (Build.VERSION.SDK_INT >= 33)
            intent?.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else @Suppress("DEPRECATION") (intent?.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri)
        else -> null
    }

    /** The provider's display name, else the bit after the last / of the URI,
     *  else "file". Keeps the original name ("WhatsApp (2)" and all). */
    fun nameOf(ctx: Context, uri: Uri): String {
        // runCatching turns any provider failure into null, so the name falls back to the URI
        // instead of throwing.
        val fromProvider = runCatching {
            ctx.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null
            )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        }.getOrNull()
        // For example, with a blank provider name and a last segment "primary:Download/list.csv",
        // the result is "list.csv".
        return fromProvider?.takeIf { it.isNotBlank() }
            ?: uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
            ?: "file"
    }

    /**
     * Pull the shared file into our own storage. On any problem the
     * partial copy is removed and the result carries the reason instead.
     */
    fun copy(ctx: Context, uri: Uri, now: Long = System.currentTimeMillis()): IncomingFile {
        val name = nameOf(ctx, uri).take(120)
        // With now=5 and name "a b.csv", the file is "5-a b.csv". waiting recovers the name by
        // cutting at the first '-'.
        val out = File(dir(ctx), "$now-${safe(name)}")
        return try {
            // If openInputStream returns null, the elvis branch below reports a problem and
            // nothing is written.
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                out.outputStream().use { dest ->
                    var copied = 0L
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        copied += n
                        // The count is checked before writing, so a file of exactly MAX_BYTES
                        // still passes.
                        if (copied > MAX_BYTES) {
                            dest.close(); out.delete()
                            return IncomingFile(
                                null, name,
                                ImportProblem("This file is too big (over 30 MB). Split it into smaller files.")
                            )
                        }
                        dest.write(buf, 0, n)
                    }
                }
            } ?: return IncomingFile(
                null, name, ImportProblem("This isn't a CSV or Excel (.xlsx) file.")
            )
            IncomingFile(out, name)
        } catch (e: Exception) {
            // Any read or write exception removes the partial copy.
            out.delete()
            IncomingFile(
                null, name,
                ImportProblem(
                    "This file can't be opened. Save it on the phone, " +
                        "then try Lists → Import file."
                )
            )
        }
    }

    /** The newest copy made less than a day ago, if any.
     *  Every other copy is deleted here. */
    fun waiting(ctx: Context, now: Long = System.currentTimeMillis()): IncomingFile? {
        // listFiles returns null on an I/O error, which is treated as no files.
        val all = dir(ctx).listFiles()?.sortedByDescending { it.lastModified() }.orEmpty()
        val newest = all.firstOrNull { now - it.lastModified() < WAIT_MS }
        // Only the newest fresh copy survives, so at most one file remains.
        all.filter { it != newest }.forEach { it.delete() }
        return newest?.let {
            // The name returned is the sanitized one stored on disk, not the provider's display
            // name.
            IncomingFile(it, it.name.substringAfter('-'))
        }
    }

    /** Deletes every copied file. */
    fun clear(ctx: Context) { dir(ctx).listFiles()?.forEach { it.delete() } }

    /**
     * Any character outside letters, digits, dot, underscore, space, parentheses and hyphen
     * becomes '_', so "List#1.csv" becomes "List_1.csv".
     */
    private fun safe(name: String) =
        name.replace(Regex("[^A-Za-z0-9._ ()-]"), "_").take(80).ifEmpty { "file" }

    /**
     * 30 × 1024 × 1024 = 31,457,280 bytes.
     */
    private const val MAX_BYTES = 30L * 1024 * 1024
}
