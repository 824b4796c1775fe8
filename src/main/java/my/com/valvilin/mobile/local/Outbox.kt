/*
 * Keeps queued changes in an outbox table through Sql, with each row in either the pending or the
 * attention state. add inserts a row that is due at once. A worker reads due rows and then calls
 * sent to delete a row, retryLater to schedule another try after backoffMs, or needsAttention to
 * park it. resend puts a parked row back to pending and due now. The injected now clock supplies
 * every timestamp.
 */
package my.com.valvilin.mobile.local

/**
 * Durable outbox of changes the device couldn't complete synchronously.
 *
 * Each entry is retried with backoff until it is sent. An entry marked as
 * needing attention stops retrying but is kept, so it stays visible instead
 * of being deleted.
 */
class Outbox(private val sql: Sql, private val now: () -> Long = System::currentTimeMillis) {

    /**
     * The column order here must match the indices read in Row.item, or every field shifts.
     */
    private val cols = "id, kind, client_call_id, payload, created_at, saved_at, attempts, next_try_at, state, last_error"

    data class Item(
        val id: Long,
        val kind: String,
        val clientCallId: String,
        val payload: String,
        val createdAt: Long,
        val savedAt: Long?,
        val attempts: Int,
        val nextTryAt: Long,
        val state: String,
        val lastError: String?,
    ) {
        /** Still pending more than a day after it was queued. */
        fun overdue(nowMs: Long): Boolean =
            state == PENDING && nowMs - createdAt > DAY_MS
    }

    fun add(kind: String, clientCallId: String, payload: String, savedAt: Long? = null): Long =
        sql.tx {
            // created_at and next_try_at share one timestamp, so a new entry is due immediately.
            val t = now()
            sql.exec(
                "insert into outbox (kind, client_call_id, payload, created_at, saved_at, next_try_at) " +
                    "values (?, ?, ?, ?, ?, ?)",
                kind, clientCallId, payload, t, savedAt, t,
            )
            // The id is read back inside the same transaction as the insert; a null max falls back
            // to 0.
            one(sql, "select max(id) from outbox") { it.long(0) } ?: 0L
        }

    fun pending(): List<Item> = sql.query(
        "select $cols from outbox where state = 'pending' order by id",
    ) { it.item() }

    fun pendingCount(): Int =
        count(sql, "select count(*) from outbox where state = 'pending'")

    /** Entries the worker should try right now. Entries in back-off are excluded. */
    fun due(): List<Item> = sql.query(
        "select $cols from outbox where state = 'pending' and next_try_at <= ? order by id",
        now(),
    ) { it.item() }

    /** Everything the Pending screen must show: queued-too-long, or refused outright. */
    fun attention(): List<Item> {
        // Pending rows older than this cutoff are the same ones Item.overdue flags, while
        // attention rows are listed at any age.
        val cutoff = now() - DAY_MS
        return sql.query(
            "select $cols from outbox where state = 'attention' or (state = 'pending' and created_at < ?) order by id",
            cutoff,
        ) { it.item() }
    }

    /**
     * Matches entries in either state, not only pending ones.
     */
    fun has(clientCallId: String): Boolean =
        count(sql, "select count(*) from outbox where client_call_id = ?", clientCallId) > 0

    fun get(id: Long): Item? = one(sql, "select $cols from outbox where id = ?", id) { it.item() }

    /**
     * sent and discard run the same delete; an id with no row changes nothing.
     */
    fun sent(id: Long) {
        sql.exec("delete from outbox where id = ?", id)
    }

    /** Counts another attempt and schedules the next try after the backoff. */
    fun retryLater(id: Long, error: String?) {
        sql.tx {
            // The read and the update share one transaction, so attempts rises by one per call; a
            // missing row counts as 0. Example: a third failure stores 3 and waits 120 s.
            val attempts = (one(sql, "select attempts from outbox where id = ?", id) { it.int(0) } ?: 0) + 1
            sql.exec(
                "update outbox set attempts = ?, next_try_at = ?, last_error = ? where id = ?",
                attempts, now() + backoffMs(attempts), error, id,
            )
        }
    }

    /** Stops retrying but keeps the entry, marked for attention. */
    fun needsAttention(id: Long, error: String?) {
        // attempts and next_try_at are left as they were.
        sql.exec(
            "update outbox set state = 'attention', last_error = ? where id = ?",
            error, id,
        )
    }

    /** Back to pending, due immediately. [payload], if given, replaces the stored payload. */
    fun resend(id: Long, payload: String? = null) {
        // attempts is not reset, so a later retryLater continues the backoff from its previous
        // count.
        payload?.let { sql.exec("update outbox set payload = ? where id = ?", it, id) }
        sql.exec(
            "update outbox set state = 'pending', next_try_at = ?, last_error = null where id = ?",
            now(), id,
        )
    }

    fun discard(id: Long) {
        sql.exec("delete from outbox where id = ?", id)
    }

    /**
     * Only columns 5 and 9 may be null, and a null attempts reads as 0; any other null column
     * throws here.
     */
    private fun Row.item() = Item(
        id = long(0)!!,
        kind = string(1)!!,
        clientCallId = string(2)!!,
        payload = string(3)!!,
        createdAt = long(4)!!,
        savedAt = long(5),
        attempts = int(6) ?: 0,
        nextTryAt = long(7)!!,
        state = string(8)!!,
        lastError = string(9),
    )

    /**
     * backoffMs shifts 30 s left by attempts minus one, clamped to 0..5: attempt 1 gives 30 s and
     * 5 gives 480 s. Attempt 6 would give 960 s but is capped at 900 s; zero or negative attempts
     * give 30 s.
     */
    companion object {
        const val CALL_ENDED = "call_ended"
        const val SAVE_RESULT = "save_result"
        const val CALL_LOG_REMOVED = "call_log_removed"

        // These strings match the state literals written directly into the SQL above.
        const val PENDING = "pending"
        const val ATTENTION = "attention"

        /** One day in milliseconds. */
        const val DAY_MS = 24L * 60 * 60 * 1000

        /** 30 s doubling to a 15-min ceiling. */
        fun backoffMs(attempts: Int): Long =
            (30_000L shl (attempts - 1).coerceIn(0, 5)).coerceAtMost(15 * 60_000L)
    }
}
