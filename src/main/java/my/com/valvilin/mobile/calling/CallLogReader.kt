/*
 * Finds the phone's call-log entry of a call this app placed: the newest outgoing entry since the
 * call was placed whose number matches the dialled number (or, for a resumed call, its last four
 * digits). From it come the talk time and, when the company asks, its removal.
 */
package my.com.valvilin.mobile.calling

import android.content.Context
import android.provider.CallLog.Calls
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object CallLogReader {
    /** An entry may be stamped a little before the app noted the placement (or by another clock). */
    private const val SLACK_MS = 60_000L

    /** The phone writes the entry shortly after the call ends, so it is looked for a few times. */
    private const val TRIES = 5

    /** Talk seconds of the call, or null when its entry can't be found or read. */
    suspend fun talkSeconds(ctx: Context, number: String?, end: CallEnd, last4: String?): Int? =
        find(ctx, number, end.placedAtMs, last4).getOrNull()?.second

    /** Removes the call's entry: true when removed, false when there was none, null when not allowed. */
    suspend fun remove(ctx: Context, number: String?, placedAtMs: Long, last4: String?): Boolean? {
        val id = find(ctx, number, placedAtMs, last4).getOrElse { return null }?.first ?: return false
        return withContext(Dispatchers.IO) {
            runCatching { ctx.contentResolver.delete(Calls.CONTENT_URI, "${Calls._ID} = ?", arrayOf(id.toString())) > 0 }.getOrNull()
        }
    }

    /** The entry's id and duration, null when none matches; a failure when the log can't be read. */
    private suspend fun find(ctx: Context, number: String?, placedAtMs: Long, last4: String?): Result<Pair<Long, Int>?> {
        repeat(TRIES - 1) {
            val hit = withContext(Dispatchers.IO) { runCatching { query(ctx, number, placedAtMs, last4) } }
            if (hit.isFailure || hit.getOrNull() != null) return hit
            delay(500)
        }
        return withContext(Dispatchers.IO) { runCatching { query(ctx, number, placedAtMs, last4) } }
    }

    private fun query(ctx: Context, number: String?, placedAtMs: Long, last4: String?): Pair<Long, Int>? {
        val want = number?.filter { it.isDigit() }?.takeLast(9)?.takeIf { it.isNotEmpty() } ?: last4
        ctx.contentResolver.query(
            Calls.CONTENT_URI,
            arrayOf(Calls._ID, Calls.NUMBER, Calls.DURATION),
            "${Calls.TYPE} = ? and ${Calls.DATE} >= ?",
            arrayOf(Calls.OUTGOING_TYPE.toString(), (placedAtMs - SLACK_MS).toString()),
            "${Calls.DATE} desc",
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                if (want == null || cursor.getString(1).orEmpty().filter { it.isDigit() }.endsWith(want)) {
                    return cursor.getLong(0) to cursor.getInt(2)
                }
            }
        }
        return null
    }
}
