/*
 * Runs the calling backend entirely on the phone's SQLite database: each CallingBackend method
 * hops onto the io context through db and reads or writes customers, calls, work_periods,
 * customer_history and a small meta key/value table. Three meta keys carry state between calls:
 * calling_list limits who is called, current_customer parks the customer nextLead handed out, and
 * chosen_customer marks a hand-picked one. A call runs nextLead, startCall, callEnded, optionally
 * callLogRemoved, then saveResult, all keyed by the client call id so repeats come back as
 * duplicates. Work periods record paused and calling time, and status and startRefusal combine
 * them with the licence and calling-hours checks.
 */
package my.com.valvilin.mobile.local

import java.io.OutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import my.com.valvilin.mobile.backup.BackupCounts
import my.com.valvilin.mobile.backup.BackupHeader
import my.com.valvilin.mobile.backup.BackupInfo
import my.com.valvilin.mobile.backup.BackupKeys
import my.com.valvilin.mobile.backup.BackupLock
import my.com.valvilin.mobile.backup.BackupLocks
import my.com.valvilin.mobile.backup.NewKeys
import my.com.valvilin.mobile.backup.SoloBackup
import my.com.valvilin.mobile.backup.UpgradeFile
import my.com.valvilin.mobile.data.Agent
import my.com.valvilin.mobile.data.AppSettings
import my.com.valvilin.mobile.data.CallingBackend
import my.com.valvilin.mobile.data.Clock
import my.com.valvilin.mobile.data.Company
import my.com.valvilin.mobile.data.CustomerCard
import my.com.valvilin.mobile.data.FindCustomerAnswer
import my.com.valvilin.mobile.data.FoundCustomer
import my.com.valvilin.mobile.data.HistoryLine
import my.com.valvilin.mobile.data.Lead
import my.com.valvilin.mobile.data.LeadField
import my.com.valvilin.mobile.data.MobileSession
import my.com.valvilin.mobile.data.NextLeadAnswer
import my.com.valvilin.mobile.data.OpenCall
import my.com.valvilin.mobile.data.ResultOption
import my.com.valvilin.mobile.data.SaveAnswer
import my.com.valvilin.mobile.data.StartCallAnswer
import my.com.valvilin.mobile.data.Status
import my.com.valvilin.mobile.data.WhatsAppAnswer
import my.com.valvilin.mobile.rules.CallingHours
import my.com.valvilin.mobile.rules.SoloPhone
import my.com.valvilin.mobile.rules.WhatsAppText
import my.com.valvilin.mobile.rules.dbTime

/**
 * CallingBackend backed straight by the on-device database.
 *
 * The [Sql] given to it belongs to this object; [close] closes it. Every method reads and writes
 * SQLite on the phone, with no network.
 */
class LocalBackend(
    private val sql: Sql,
    private val me: () -> SoloMe,
    /** Non-null while the licence does not allow the agent to work. */
    private val licenceRefusal: () -> String? = { null },
    private val zone: ZoneId = ZoneId.of("Asia/Kuala_Lumpur"),
    private val now: () -> Long = { System.currentTimeMillis() },
    private val io: CoroutineContext = Dispatchers.IO
) : CallingBackend {
    // The helpers share this backend's database and clock; lists and export take statusLabel as a
    // function reference, so they label status codes with the same lookup used here.
    val lists = SoloLists(sql, now, ::statusLabel)
    val reports = SoloReports(sql, zone, now)
    val setup = SoloSetup(sql, now)
    val export = SoloExport(sql, zone, ::statusLabel)
    val imports = SoloImport(sql, now)

    /** Every query runs on [io], off the caller's thread. */
    private suspend fun <T> db(block: () -> T): T = withContext(io) { block() }

    // Every method here goes through sql, so this belongs at the very end of the backend's use.
    fun close() = sql.close()

    // --- backup ---------------------------------------------------------------------------------
    // None of this touches the network: it writes the database into the given stream.

    /** Writes a backup of the database to [out]. */
    fun writeBackup(out: OutputStream, keys: BackupKeys, info: BackupInfo): BackupHeader =
        SoloBackup.write(sql, out, keys, info)

    /** Row counts a backup would hold, so the screen can show them before writing one. */
    fun backupCounts(): BackupCounts = SoloBackup.counts(sql)

    /** Writes the database as an upgrade file to [out], protected by [passphrase]. */
    fun writeUpgrade(out: OutputStream, passphrase: String, info: BackupInfo): BackupHeader =
        UpgradeFile.write(sql, out, passphrase, info, zone)

    // The backup keys: each call stretches secrets, which is slow, on the caller's thread.

    /** A new backup key locked by [passphrase] and by a new recovery code. */
    fun setUpBackups(passphrase: String): NewKeys = BackupLocks.setUp(passphrase)

    /** A new key and recovery code; null when [passphrase] doesn't open [keys]. */
    fun replaceRecoveryCode(passphrase: String, keys: BackupKeys): NewKeys? = BackupLocks.newCode(keys, passphrase)

    /** A new key locked by the new [passphrase]; null when [secret] (the code or the old passphrase) doesn't open [keys]. */
    fun changePassphrase(byCode: Boolean, secret: String, passphrase: String, keys: BackupKeys): NewKeys? =
        BackupLocks.changePassphrase(keys, if (byCode) BackupLock.CODE else BackupLock.PASSPHRASE, secret, passphrase)

    /** The backup key of a backup with [header]; null when [secret] doesn't open it. */
    fun unlockBackup(byCode: Boolean, secret: String, header: BackupHeader): ByteArray? =
        BackupLocks.open(header.locks, if (byCode) BackupLock.CODE else BackupLock.PASSPHRASE, secret)

    // --- utilities ------------------------------------------------------------------------------

    fun day(): LocalDate = Instant.ofEpochMilli(now()).atZone(zone).toLocalDate()
    // Read fresh from the database on every call, so a changed setting takes effect at the next
    // query without rebuilding this object.
    private fun settings() = SoloSettings.read(sql)
    // Null passes through; otherwise the instant is written as an offset date-time at UTC, so
    // every time handed out carries the Z offset regardless of zone.
    private fun iso(ms: Long?): String? = ms?.let { Instant.ofEpochMilli(it).atOffset(ZoneOffset.UTC).toString() }
    // Null when dbTime yields nothing, so a missing or empty callback or end time falls back to
    // the caller's default.
    private fun ms(s: String?): Long? = dbTime(s)?.toEpochMilli()
    // Midnight in zone of the day containing t, back as epoch milliseconds; today's counts and
    // stale-period checks measure from it.
    private fun startOfDay(t: Long): Long =
        Instant.ofEpochMilli(t).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()

    /** A work period left open from an earlier day is closed at the last call of that day,
     *  or at its own start, and no period is open any more. */
    private fun openPeriod(): Period? {
        // Only the newest unclosed period is read; if several were somehow open, the highest id
        // wins.
        var row = one(sql, "select id, kind, started_at from work_periods where ended_at is null order by id desc limit 1") {
            Period(it.long(0)!!, it.string(1)!!, it.long(2)!!)
        } ?: return null
        val todayStart = startOfDay(now())
        // A period started today is still live and is returned untouched.
        if (row.startedAt >= todayStart) return row
        // The end of the period's own day: a period started at 10:00 on an earlier day gets the
        // following midnight, and only calls placed in between decide when it is closed.
        val dayEnd = startOfDay(row.startedAt) + 86_400_000L
        // A call with no end counts by when it was placed; with no calls that day max gives null
        // and the period's start is used instead.
        val last = one(sql, "select max(coalesce(ended_at, placed_at)) from calls where placed_at >= ? and placed_at < ?",
            row.startedAt, dayEnd) { it.long(0) }
        val stamp = last ?: row.startedAt
        // Closes every open period, not only the one read, so at most one ever needs checking;
        // maxOf keeps the end from falling before the start. Returning null makes callers treat
        // the agent as not clocked in today.
        sql.exec("update work_periods set ended_at = ? where ended_at is null", maxOf(stamp, row.startedAt))
        return null
    }

    // Both statements share one transaction and one timestamp, so the old period ends exactly when
    // the new one begins and no gap or overlap is recorded.
    private fun startPeriod(kind: String) = sql.tx {
        val t = now()
        sql.exec("update work_periods set ended_at = ? where ended_at is null", t)
        sql.exec("insert into work_periods (kind, started_at) values (?, ?)", kind, t)
    }

    // Also closes a period left over from an earlier day, through openPeriod.
    private fun status(): Status {
        val period = openPeriod()
        // The licence refusal comes first and wins; calling hours are checked only when the
        // licence allows work, then a missing period, then a paused one. Example: licence fine,
        // inside hours, paused period gives "You are paused. Press Start calling".
        var refused: String? = licenceRefusal()
        val kind = period?.kind
        if (refused == null) {
            refused = settings().hours.refusal(Instant.ofEpochMilli(now()), zone)
            if (refused == null && period == null) refused = "Press Start calling"
            else if (refused == null && period?.kind == PAUSED) refused = "You are paused. Press Start calling"
        }
        // The first flag is true while any period is open; the second is true whenever the period
        // is not a calling one, which includes having no period at all.
        return Status(period != null, kind != CALLING, refused, iso(now()))
    }

    // --- CallingBackend ------------------------------------------------------ same contract, no network

    override suspend fun session(): MobileSession = db {
        val s = settings()
        val me = me()
        val period = openPeriod()
        // Covers only licence and hours, so the clock can say starting is allowed while status
        // still refuses because the agent is paused or not clocked in.
        val refusal = startRefusal(s)
        // With the hours rule off the settings show a whole day, 00:00 to 24:00; the company is a
        // fixed record carrying only the zone id.
        MobileSession(
            agent = Agent(me.licenceId, me.signIn, me.name),
            company = Company("SOLO", "Solo", zone.id),
            settings = AppSettings(
                if (s.hours.on) CallingHours.hhmm(s.hours.start) else "00:00",
                if (s.hours.on) CallingHours.hhmm(s.hours.end) else "24:00",
                s.removeCallLog
            ),
            clock = Clock(period != null, iso(period?.startedAt), refusal == null, refusal),
            status = status()
        )
    }

    /** Why this agent may not start calling right now, or null when they may. */
    private fun startRefusal(s: SoloSettings = settings()): String? {
        // The licence's own text is not passed on here; the fixed LICENCE_FIRST message stands in
        // its place.
        if (licenceRefusal() != null) return LICENCE_FIRST
        return s.hours.refusal(Instant.ofEpochMilli(now()), zone)
    }

    // Each heartbeat recomputes status from the database, which also closes any period left open
    // from an earlier day.
    override suspend fun heartbeat(deviceId: String, versionCode: Int): Status = db { status() }

    // A repeated clock-in leaves an open period alone, so it never resets the start time or
    // switches calling back to paused.
    override suspend fun clockIn() = db { if (openPeriod() == null) startPeriod(PAUSED) }   // don't start until "Start calling"
    override suspend fun clockOut() = db {
        // Closes every open period and forgets the parked and hand-picked customers, so the next
        // session picks afresh; calls awaiting a result are left as they are.
        sql.exec("update work_periods set ended_at = ? where ended_at is null", now())
        sql.exec("delete from meta where key in ('current_customer', 'chosen_customer')")
    }

    // A new period starts only when the kind changes, so repeating the same request does not split
    // the period; with no open period either value opens one.
    override suspend fun setPaused(paused: Boolean, reasonId: String?, note: String?) = db {
        val period = openPeriod()
        val kind = if (paused) PAUSED else CALLING
        if (period?.kind != kind) startPeriod(kind)
    }

    // Counts today's calls and those with some talk time, e.g. five dialled and three answered
    // gives (5, 3); coalesce and the fallback give (0, 0) on an empty day.
    fun today(): Pair<Int, Int> {
        val start = startOfDay(now())
        return one(sql, "select count(*), coalesce(sum(case when talk_seconds > 0 then 1 else 0 end), 0) from calls where placed_at >= ?", start) {
            (it.int(0) ?: 0) to (it.int(1) ?: 0)
        } ?: (0 to 0)
    }

    // --- lead fetch ---

    private fun results(): List<ResultOption> = sql.query(
        "select code, label, category, status from result_options where in_call = 1 order by sort, code"
    ) { ResultOption(it.string(0)!!, it.string(1)!!, it.string(2), it.string(3)) }

    // The left join lists every field the agent sees even when this customer has no stored value,
    // in which case value is null; a missing type defaults to "text".
    private fun fields(customerId: Long): List<LeadField> = sql.query(
        """select d.key, d.label, d.type, d.required, d.fills, v.value from field_defs d
                     left join field_values v on v.customer_id = ? and v.key = d.key
                     where d.agent_sees = 1 order by d.sort, d.key""", customerId
    ) {
        LeadField(it.string(0)!!, it.string(1)!!, it.string(2) ?: "text", required = it.long(3) == 1L,
            fills = it.long(4) == 1L, value = it.string(5)?.let(::JsonPrimitive), agentSees = true)
    }

    // withResults false skips the two extra queries for result buttons and fields; the call flow
    // and the customer card need both, so they use the default.
    private fun lead(id: Long, withResults: Boolean = true): Lead? = one(sql,
        "select id, name, phone, status, attempts, callback_at, product, product_code, order_no, order_date,\n                          order_status, chs_status, net_month, other_orders, campaign, data\n                     from customers where id = ?", id
    ) {
        // The third column is the phone's last four digits and the fourth the whole number;
        // details come from the data column through
        // SoloImport.details.
        Lead(it.long(0)!!, it.string(1), it.string(2)?.takeLast(4), it.string(2), it.string(3),
            it.int(4) ?: 0, iso(it.long(5)),
            campaign = it.string(14), product = it.string(6),
            productCode = it.string(7), orderNo = it.string(8), orderDate = it.string(9),
            orderStatus = it.string(10), chsStatus = it.string(11), netMonth = it.int(12),
            otherOrders = it.string(13), solo = true, details = SoloImport.details(it.string(15)))
    }?.let { if (withResults) it.copy(results = results(), allFields = fields(id)) else it }

    // --- start the call ---

    /** Why a customer can no longer be called right now, or null when they can. */
    private fun customerRefusal(id: Long): String? {
        // An unknown customer or one with no phone gets NOT_NEXT rather than a separate error.
        val (status, nextAt, phone) = one(sql, "select status, next_call_at, phone from customers where id = ?", id) {
            Triple(it.string(0), it.long(1), it.string(2))
        } ?: return NOT_NEXT
        if (phone == null) return NOT_NEXT
        // The do-not-call check comes before the hand-pick exemption, so choosing a customer by
        // hand never overrides the block.
        if (count(sql, "select count(*) from dnc where phone = ?", phone) > 0) return "This number is on the do-not-call list"
        // A customer chosen by hand may be called whatever their status, list or callback time.
        if (chosen() == id) return null
        // CALLABLE is the same set pickNext selects from, so a parked customer is kept exactly
        // when the picker could have chosen them.
        if (status !in CALLABLE) return NOT_NEXT
        // While a calling list is set, only its customers are called.
        val listId = callingListId()
        // With a calling list set, a customer outside it is refused unless hand-picked above.
        if (listId != null && count(sql, "select count(*) from customers where id = ? and list_id = ?", id, listId) == 0) return NOT_NEXT
        // startCall pushes next_call_at 15 minutes ahead, so the same customer cannot be dialled
        // again straight after until a result resets the time.
        if (nextAt != null && nextAt > now()) return NOT_NEXT
        return null
    }

    // The newest call with no result that is not saved; the customer id may be null, and nextLead
    // hands this call back before anything else.
    private fun openCall(): Pair<OpenCall, Long?>? = one(sql,
        """select rowid, client_call_id, placed_at, ended_at, customer_id from calls
                    where result_code is null and state <> 'saved' order by placed_at desc limit 1"""
    ) {
        OpenCall(it.long(0)!!, it.string(1)!!, iso(it.long(2))!!, iso(it.long(3))) to it.long(4)
    }

    /** The next number to hand to [nextLead]: due callbacks first, then retries, then new customers. */
    fun pickNext(): Long? {
        // Order: due callbacks, then retries, then new; within a status the earliest next_call_at
        // first, customers with none after them, then by id. Passing 0 for the list switches the
        // list filter off.
        val listId = callingListId()
        return one(
            sql, """select c.id from customers c
                where c.status in ('callback', 'retry', 'new') and c.phone is not null
                  and (c.next_call_at is null or c.next_call_at <= ?)
                  and (? = 0 or c.list_id = ?)
                  and not exists (select 1 from dnc d where d.phone = c.phone)
                order by case c.status when 'callback' then 0 when 'retry' then 1 else 2 end,
                         c.next_call_at is null, c.next_call_at, c.id
                limit 1""", now(), listId ?: 0L, listId ?: 0L
        ) { it.long(0) }
    }

    // The join with lists means a choice pointing at a deleted list reads as no list at all.
    private fun callingListId(): Long? = one(
        sql, """select l.id from meta m join lists l on l.id = cast(m.value as integer)
                    where m.key = 'calling_list'"""
    ) { it.long(0) }

    // --- calling list ---------------------------------------------------------------------------
    // The agent works one list at a time, or every list when none is chosen. The choice points at
    // the list, so deleting the list frees the agent.

    /** Point the calling list at a list, or clear it (null = every list). A list that no longer
     *  exists is refused. */
    fun callList(listId: Long?) = sql.tx {
        // Clearing the choice leaves current_customer parked, since every list now applies.
        if (listId == null) {
            sql.exec("delete from meta where key = 'calling_list'")
            return@tx
        }
        // Checked inside the transaction, so a list deleted before this point is refused rather
        // than stored.
        if (count(sql, "select count(*) from lists where id = ?", listId) == 0)
            throw SoloProblem("This list was deleted.")
        // Stored as text and cast back when read. The delete that follows keeps a parked customer
        // only when they are also hand-picked or belong to the new list.
        sql.exec("insert or replace into meta (key, value) values ('calling_list', ?)", listId.toString())
        // A parked customer outside this list is dropped, unless chosen by hand.
        sql.exec(
            """delete from meta where key = 'current_customer'
                      and value not in (select value from meta where key = 'chosen_customer')
                      and cast(value as integer) not in (select id from customers where list_id = ?)""", listId
        )
    }

    /** The calling list as the screen shows it: the chosen list, its name, the due callbacks waiting
     *  outside it, and whether a stale choice was just cleared. */
    fun callingChoice(): CallingChoice = sql.tx {
        // The raw stored value is compared with the joined lookup to detect a choice whose list
        // has gone.
        val raw = one(sql, "select value from meta where key = 'calling_list'") { it.string(0) }
        val asked = raw?.toLongOrNull()
        val listId = callingListId()
        // A choice pointing at a deleted list clears itself, so a restart never remembers it.
        val stale = asked != null && listId == null
        // Runs in the same transaction as the read, so the stale row found is the one removed.
        if (stale) sql.exec("delete from meta where key = 'calling_list'")
        // Zero unless a list is set; then it counts due callbacks with a phone in other lists,
        // skipping blocked numbers. Example: list 3 set and two due callbacks in list 5 gives 2.
        var outside = 0
        val name: String? = listId?.let { id ->
            outside =
                count(
                    sql, """select count(*) from customers c
                where c.status = 'callback' and c.next_call_at <= ? and c.list_id <> ? and c.phone is not null
                  and not exists (select 1 from dnc d where d.phone = c.phone)""", now(), id
                )
            one(sql, "select name from lists where id = ?", id) { it.string(0) }
        }
        CallingChoice(listId, name, outside, stale)
    }

    /** The customer chosen by hand, if any. */
    private fun chosen(): Long? = one(
        sql, "select value from meta where key = 'chosen_customer'"
    ) { it.string(0) }?.toLongOrNull()

    /** Make this customer the next call. Refused outside calling hours, while a call still waits for
     *  its result, or when the number is unknown or on the do-not-call list. */
    fun choose(customerId: Long) = sql.tx {
        // The call-hours and licence check runs first, then the open-call check, so the agent is
        // told the most basic problem first.
        startRefusal()?.let { throw SoloProblem(it) }
        if (openCall() != null) throw SoloProblem("Save the result of the last call first (on Home).")
        val phone = one(sql, "select phone from customers where id = ?", customerId) { it.string(0) }
            ?: throw SoloProblem("Customer not found")
        if (count(sql, "select count(*) from dnc where phone = ?", phone) > 0) throw SoloProblem("This number is on the do-not-call list")
        // Both keys are set to the same id; nextLead then sees the current customer equal to the
        // chosen one and keeps both, and customerRefusal exempts them.
        sql.exec("insert or replace into meta (key, value) values ('chosen_customer', ?)", customerId.toString())
        sql.exec("insert or replace into meta (key, value) values ('current_customer', ?)", customerId.toString())
    }

    // An unfinished call always comes back first, so the agent must save its result before being
    // offered anyone else; the answer also skips status refusals.
    override suspend fun nextLead(): NextLeadAnswer = db {
        openCall()?.let { (call, id) ->
            return@db NextLeadAnswer(id?.let { lead(it) }, call)
        }
        // Refusals from licence, hours or pause stop here before any customer is parked.
        status().refused?.let { return@db NextLeadAnswer(refused = it) }
        if (lists.customerCount() == 0) return@db NextLeadAnswer(refused = NO_CUSTOMERS)
        // The customer already picked for the agent wins; otherwise pick now.
        var id = one(sql, "select value from meta where key = 'current_customer'") { it.string(0) }?.toLongOrNull()
        // A current customer who may no longer be called is replaced.
        if (id != null && customerRefusal(id) != null) id = null
        if (id == null) id = pickNext()
        // A hand-picked customer who is no longer current is forgotten.
        if (id != chosen()) sql.exec("delete from meta where key = 'chosen_customer'")
        // The parked key is removed so the next request starts from an empty pick.
        if (id == null) {
            sql.exec("delete from meta where key = 'current_customer'")
            // Name the calling list that ran out, if one is set.
            val listId = callingListId()
            val name = listId?.let { one(sql, "select name from lists where id = ?", it) { r -> r.string(0) } }
            // With a named list the agent gets a refusal naming it; without one, none is set
            // and no refusal is given.
            return@db NextLeadAnswer(
                refused = name?.let { "Nobody left to call in '$it' right now." },
                none = name == null
            )
        }
        // Parking the id makes repeated requests return the same customer until a result is saved
        // or they stop being callable.
        sql.exec("insert or replace into meta (key, value) values ('current_customer', ?)", id.toString())
        NextLeadAnswer(lead(id))
    }

    // Idempotent on clientCallId: a repeat returns the existing call and its customer's phone,
    // before any status checks, so a retried request never inserts a second row.
    override suspend fun startCall(
        leadId: Long, clientCallId: String, deviceId: String, simSlot: Int?
    ): StartCallAnswer = db {
        one(
            sql, "select rowid, customer_id from calls where client_call_id = ?", clientCallId
        ) { it.long(0)!! to it.long(1) }?.let { (call, id) ->
            return@db StartCallAnswer(call, id?.let { one(sql, "select phone from customers where id = ?", it) { r -> r.string(0) } })
        }
        // Checks status again because time may have passed since nextLead, e.g. the calling hours
        // may have ended.
        status().refused?.let { return@db StartCallAnswer(refused = it) }
        // The customer may have changed between fetch and dial.
        customerRefusal(leadId)?.let { return@db StartCallAnswer(refused = it) }
        sql.tx {
            val t = now()
            // Safe to assert here only because customerRefusal just returned null, which needs the
            // customer and a phone to exist.
            val (phone, listId) = one(sql, "select phone, list_id from customers where id = ?", leadId) {
                it.string(0)!! to it.long(1)
            }!!
            // log_removal starts as pending only when the setting asks for call-log removal;
            // callLogRemoved later records done or failed.
            sql.exec(
                """insert into calls (client_call_id, customer_id, list_id, placed_at, sim_slot, phone_last4, state, updated_at, log_removal)
                        values (?, ?, ?, ?, ?, ?, 'on_call', ?, ?)""", clientCallId, leadId, listId, t, simSlot,
                phone.takeLast(4), t,
                if (settings().removeCallLog) "pending" else null
            )
            // 15 minutes out, until the agent saves a result and sets the real callback time.
            sql.exec(
                "update customers set attempts = attempts + 1, last_called_at = ?, next_call_at = ?, updated_at = ? where id = ?",
                t, t + 15 * 60_000L, t, leadId
            )
            // The new call's rowid is read back by its client id and returned with the full phone
            // for dialling.
            val call = one(sql, "select rowid from calls where client_call_id = ?", clientCallId) { it.long(0) }
            StartCallAnswer(call, phone)
        }
    }

    // --- during the call ---

    override suspend fun callEnded(clientCallId: String, talkSeconds: Int?, endedAt: String?) = db {
        // ended_at keeps the first value written, a null talkSeconds keeps the stored one, and
        // only an on_call row moves to ended, so a late report never reopens a saved call. An
        // unknown id updates nothing.
        sql.exec(
            """update calls set ended_at = coalesce(ended_at, ?), talk_seconds = coalesce(?, talk_seconds),
                      state = case when state = 'on_call' then 'ended' else state end, updated_at = ?
                    where client_call_id = ?""",
            ms(endedAt) ?: now(), talkSeconds, now(), clientCallId
        )
    }

    // Only the outcome is recorded; the pending value set at startCall is replaced either way.
    override suspend fun callLogRemoved(clientCallId: String, removed: Boolean) = db {
        sql.exec(
            "update calls set log_removal = ?, updated_at = ? where client_call_id = ?",
            if (removed) "done" else "failed", now(), clientCallId
        )
    }

    // --- save the result ---

    private fun option(code: String): ResultOption? = one(
        sql, "select code, label, category, status from result_options where code = ?", code
    ) { ResultOption(it.string(0)!!, it.string(1)!!, it.string(2), it.string(3)) }

    /** Additive: only the keys present are touched. */
    private fun saveFields(customerId: Long, fields: JsonObject?) {
        // A string value is stored as its content, e.g. "abc" without quotes; an object or array
        // makes jsonPrimitive throw, and the JSON text is stored instead.
        fields?.forEach { (key, value) ->
            val str = runCatching { value.jsonPrimitive.contentOrNull }.getOrNull() ?: value.toString()
            sql.exec("insert or replace into field_values (customer_id, key, value) values (?, ?, ?)", customerId, key, str)
        }
    }

    private fun blockNumber(phone: String, note: String) = setup.block(phone, note)

    override suspend fun saveResult(
        clientCallId: String, code: String, notes: String?, callbackAt: String?,
        talkSeconds: Int?, endedAt: String?, fields: JsonObject?, savedAt: String?
    ): SaveAnswer = db {
        // The duplicate check happens before validation, so a repeated save succeeds even if its
        // code would now be rejected.
        val (customerId, already) = one(
            sql, "select customer_id, result_code from calls where client_call_id = ?", clientCallId
        ) { it.long(0) to it.string(1) } ?: throw SoloProblem("Call not found")
        if (already != null) return@db SaveAnswer(true, already = true)

        // Options with no status are not valid results; the status decides what happens to the
        // customer.
        val opt = option(code)?.takeIf { it.status != null } ?: throw SoloProblem("Pick a valid result")
        val callback = ms(callbackAt)
        // A callback needs a time strictly after now; a missing or unparseable time is refused the
        // same way.
        if (opt.status == "callback" && (callback == null || callback <= now())) {
            throw SoloProblem("Pick a callback time in the future")
        }
        val settings = settings()
        // Blank notes become null; others are trimmed and cut to 1000 characters.
        val note = notes?.trim()?.takeIf { it.isNotEmpty() }?.take(1000)

        sql.tx {
            val t = now()
            // A deferred save keeps its original save time.
            val stamp = ms(savedAt) ?: t
            // ended_at keeps an existing value, then the reported end, then now; talk_seconds
            // keeps the earlier value from callEnded.
            sql.exec(
                """update calls set result_code = ?, notes = ?, callback_at = ?, state = 'saved', saved_at = ?,
                          ended_at = coalesce(ended_at, ?, ?), talk_seconds = coalesce(talk_seconds, ?), updated_at = ?
                        where client_call_id = ?""", code, note, callback, stamp, ms(endedAt), t, talkSeconds, t,
                clientCallId
            )
            // A call with no customer gets only its own row updated.
            customerId?.let { id ->
                val (oldStatus, attempts, phone) = one(sql, "select status, attempts, phone from customers where id = ?", id) {
                    Triple(it.string(0), it.int(1) ?: 0, it.string(2))
                }!!
                // A 'retry' once the attempt cap is reached closes the customer.
                val status = if (opt.status == "retry" && attempts >= settings.maxAttempts) "closed" else opt.status!!
                // Only callback and retry schedule the next call; e.g. retryMinutes 30 gives t
                // plus 1,800,000 ms. Every other status clears next_call_at.
                val nextCall = when (status) {
                    "callback" -> callback
                    "retry" -> t + settings.retryMinutes * 60_000L
                    else -> null
                }
                sql.exec(
                    "update customers set status = ?, next_call_at = ?, callback_at = ?, updated_at = ? where id = ?",
                    status, nextCall, if (status == "callback") callback else null, t, id
                )
                saveFields(id, fields)
                // The number is also added to the do-not-call list through setup.block, so every
                // customer with it is skipped.
                if (status == "dnc" && phone != null) blockNumber(phone, "Customer asked during call")
                // The history row links back to the call through client_call_id.
                sql.exec(
                    """insert into customer_history (customer_id, at, kind, old_status, new_status, result_code, note, callback_at, client_call_id)
                        values (?, ?, 'call', ?, ?, ?, ?, ?, ?)""", id, t, oldStatus, status, code, note, callback,
                    clientCallId
                )
                // The number is done with; leave the call screen its blank state.
                sql.exec("delete from meta where key in ('current_customer', 'chosen_customer') and value = ?", id.toString())

                // The customer asked for WhatsApp instead: take the agent off the phone so she can send it.
                if (status == "whatsapp") {
                    // Pauses only from a calling period; a paused agent or one with no open period
                    // stays as they are.
                    val period = openPeriod()
                    if (period?.kind == CALLING) startPeriod(PAUSED)
                }
            }
        }
        // Success even when the call had no customer to update.
        SaveAnswer(true)
    }

    // --- WhatsApp follow-up ---

    override suspend fun whatsapp(clientCallId: String): WhatsAppAnswer = db {
        // A call with no customer falls through to the same "Call not found" error as an unknown
        // id.
        one(sql, "select customer_id from calls where client_call_id = ?", clientCallId) { it.long(0) }
            ?.let { whatsappText(it) } ?: WhatsAppAnswer(refused = "Call not found")
    }

    /** The same message offered after a hang-up can be offered for any customer, called today or not. */
    fun whatsappFor(customerId: Long): WhatsAppAnswer = whatsappText(customerId)

    // Works for any customer, whether called today or not.
    private fun whatsappText(customerId: Long): WhatsAppAnswer {
        val info = one(sql, "select name, phone, product, order_no from customers where id = ?", customerId) {
            listOf(it.string(0), it.string(1), it.string(2), it.string(3))
        } ?: return WhatsAppAnswer(refused = "Customer not found")
        // Without a phone there is nothing to send, so no template is read.
        val phone = info[1] ?: return WhatsAppAnswer(refused = "This customer has no mobile number")
        // Built-in text when no template is stored.
        val template = one(sql, "select text from wa_templates order by is_default desc, id limit 1") { it.string(0) }
            ?: "Hai {customer}, saya {agent} yang call tadi. Ni saya share info dan promo terkini {product} macam yang kita bincang tadi ya."
        // The number is put in international form by SoloPhone and the template filled with
        // customer name, agent name, product and order number.
        return WhatsAppAnswer(
            SoloPhone.international(phone),
            WhatsAppText.fill(template, info[0], me().name, info[2], info[3])
        )
    }

    // --- find customer ---

    override suspend fun findCustomer(text: String): FindCustomerAnswer = db {
        // Example choices: "0123456789" is a mobile with ten digits and is matched exactly; "6789"
        // matches numbers ending in it; "ali" matches names containing it; "12 34" fits none and
        // gets the hint.
        val q = text.trim()
        val digits = q.filter { it.isDigit() }
        val mobile = SoloPhone.mobile(q)
        val (where, arg) = when {
            mobile != null && digits.length >= 9 -> "phone = ?" to mobile
            digits.length == 4 && digits == q -> "phone like ?" to "%$digits"
            q.length >= 2 && q.any { it.isLetter() } -> "lower(name) like ?" to "%${q.lowercase()}%"
            else -> return@db FindCustomerAnswer(refused = "Type the last 4 digits, the whole number or a name")
        }
        // One row more than shown tells whether the list was cut short.
        val rows = sql.query(
            "select id, name, phone, product, order_no, status from customers where $where order by name, id limit 21",
            arg
        ) {
            // The match carries the whole number as well as its last four digits.
            val number = it.string(2)
            // The label comes from statusLabel, so codes read the same as on the customer card.
            FoundCustomer(
                it.long(0)!!, it.string(1), number?.takeLast(4), it.string(3), it.string(4),
                statusLabel(it.string(5)), phone = number
            )
        }
        // Twenty rows are shown; a twenty-first only sets more.
        FindCustomerAnswer(rows.take(20), more = rows.size > 20)
    }

    // --- customer card + off-call follow-up ---

    fun statusLabel(status: String?): String? = status?.let {
        // Three statuses have fixed labels; others take the label of the first result option with
        // that status by sort, and an unknown code comes back as itself.
        when (it) {
            "new" -> "New"
            "closed" -> "Max tries reached"
            "retry" -> "No answer"
            else -> one(sql, "select label from result_options where status = ? order by sort limit 1", it) { r -> r.string(0) } ?: it
        }
    }

    // Loads the lead with its result buttons and fields; the history is capped at the newest 50 lines.
    override suspend fun customer(leadId: Long): CustomerCard = db {
        val lead = lead(leadId) ?: throw SoloProblem("Customer not found")
        // All result labels are loaded once so each history line is labelled without its own
        // query.
        val labels = sql.query("select code, label from result_options") { it.string(0)!! to it.string(1)!! }.toMap()
        val history = sql.query(
            """select at, kind, new_status, result_code, note from customer_history
                                    where customer_id = ? order by at desc, id desc limit 50""", leadId
        ) {
            // Kinds other than call and status are shown as notes.
            val kind = it.string(1)
            // The result code is preferred over the new status; either is looked up in the labels,
            // then through statusLabel.
            HistoryLine(
                iso(it.long(0))!!,
                if (kind == "call") "Call" else if (kind == "status") "Status changed" else "Note",
                (it.string(3) ?: it.string(2))?.let { code -> labels[code] ?: statusLabel(code) }, it.string(4)
            )
        }
        // A customer without a phone is never shown as blocked.
        val dnc = lead.phone != null && count(sql, "select count(*) from dnc where phone = ?", lead.phone) > 0
        // A blocked customer gets no result buttons.
        val shownLead = if (dnc) lead.copy(results = emptyList()) else lead
        // The status label comes from the unmodified lead.
        CustomerCard(shownLead, statusLabel(lead.status), dnc, history)
    }

    // Deduplicated by requestId in customer_history, so a retried follow-up saves once.
    override suspend fun saveCustomerCall(
        requestId: String, leadId: Long, code: String?, notes: String?, callbackAt: String?, fields: JsonObject?
    ): SaveAnswer = db {
        if (count(sql, "select count(*) from customer_history where request_id = ?", requestId) > 0)
            return@db SaveAnswer(true, already = true)

        val note = notes?.trim()?.takeIf { it.isNotEmpty() }?.take(1000)
        val (oldStatus, phone) = one(sql, "select status, phone from customers where id = ?", leadId) {
            it.string(0) to it.string(1)
        } ?: throw SoloProblem("Customer not found")
        // A code is optional, but one given must name an option with a status.
        val opt = code?.let { option(it)?.takeIf { o -> o.status != null } ?: throw SoloProblem("Pick a valid status") }
        val callback = ms(callbackAt)
        // With no code, a note alone is enough and is saved as a note line; neither code nor note
        // is refused.
        val newStatus = opt?.status ?: if (note != null) null else
            throw SoloProblem("Nothing changed - add a note or pick another status")

        if (newStatus == "callback" && (callback == null || callback <= now())) {
            throw SoloProblem("Pick a callback time in the future")
        }

        sql.tx {
            val t = now()
            if (opt != null) {
                // Both next_call_at and callback_at take the callback time; any other status
                // clears them.
                val due = if (opt.status == "callback") callback else null
                sql.exec(
                    "update customers set status = ?, next_call_at = ?, callback_at = ?, updated_at = ? where id = ?",
                    opt.status, due, due, t, leadId
                )
                // Blocks the number the same way a call result does, with a different note.
                if (opt.status == "dnc" && phone != null) blockNumber(phone, "Customer asked (follow-up)")
            }
            saveFields(leadId, fields)
            // Without a new status the history keeps the old one as new_status, so the line shows
            // no change.
            sql.exec(
                """insert into customer_history (customer_id, at, kind, old_status, new_status, result_code, note, callback_at, request_id)
                        values (?, ?, ?, ?, ?, ?, ?, ?, ?)""",
                leadId, t, if (opt != null) "status" else "note", oldStatus, opt?.status ?: oldStatus, opt?.code, note,
                callback, requestId
            )
        }
        SaveAnswer(true)
    }

    /** openPeriod's answer: the open work period and when it started. */
    private data class Period(val id: Long, val kind: String, val startedAt: Long)

    // Messages and period kinds are shared by the checks above; CALLABLE must match the statuses
    // in pickNext's query.
    companion object {
        /** Kinds of work period. */
        const val PAUSED = "paused"
        const val CALLING = "calling"

        const val LICENCE_FIRST = "Your Solo account needs a check first."
        const val NO_CUSTOMERS = "No customers to call yet."
        /**
         * One message for every way a customer stops being callable, so the screen's answer is
         * always to fetch the next one.
         */
        const val NOT_NEXT = "This customer is not your next call any more. Get the next customer"

        // Statuses a customer may be called in; the picker and the refusal agree on them.
        val CALLABLE = setOf("new", "retry", "callback")
    }
}
