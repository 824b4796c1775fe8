/*
 * The app's one place for shared things: the settings store, the team repository, the phone's
 * databases (the outbox in phone.db and the open Solo file), the call monitor, and the flows and
 * flags that screens and workers share. IchiriinApplication calls init before anything else runs,
 * so workers started with no screen find it ready.
 */
package my.com.valvilin.mobile

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.withContext
import my.com.valvilin.mobile.backup.BackupCounts
import my.com.valvilin.mobile.backup.DriveLink
import my.com.valvilin.mobile.backup.SoloBackup
import my.com.valvilin.mobile.calling.CallMonitor
import my.com.valvilin.mobile.data.AccountChoice
import my.com.valvilin.mobile.data.AccountMode
import my.com.valvilin.mobile.data.AgentRepository
import my.com.valvilin.mobile.data.LicenceRule
import my.com.valvilin.mobile.data.LicenceState
import my.com.valvilin.mobile.data.SupabaseApi
import my.com.valvilin.mobile.data.UpdateApi
import my.com.valvilin.mobile.data.UpdateRule
import my.com.valvilin.mobile.data.VersionInfo
import my.com.valvilin.mobile.imports.IncomingFile
import my.com.valvilin.mobile.local.ExportCounts
import my.com.valvilin.mobile.local.LocalBackend
import my.com.valvilin.mobile.local.Outbox
import my.com.valvilin.mobile.local.OutboxSender
import my.com.valvilin.mobile.local.OutboxWorker
import my.com.valvilin.mobile.local.PhoneDb
import my.com.valvilin.mobile.local.RemoveCounts
import my.com.valvilin.mobile.local.SoloDb
import my.com.valvilin.mobile.local.SoloMe

object Graph {
    /** The domain of the team logins' internal email addresses. */
    const val EMAIL_DOMAIN = "cepatcall.app"

    private lateinit var app: Context
    lateinit var store: Store
        private set
    lateinit var monitor: CallMonitor
        private set

    /** The installed app's version code and name, as the update check and the server compare them. */
    var versionCode: Int = 0
        private set
    var versionName: String = ""
        private set

    /** Sets everything up for [ctx]'s application; run again, it starts afresh (tests do). */
    fun init(ctx: Context) {
        app = ctx.applicationContext
        store = Store(app)
        monitor = CallMonitor(app)
        runCatching { app.packageManager.getPackageInfo(app.packageName, 0) }.getOrNull()?.let {
            versionCode = PackageInfoCompat.getLongVersionCode(it).toInt()
            versionName = it.versionName ?: ""
        }
        synchronized(this) {
            built = null
            sender = null
            outboxOrNull = null
            soloBackend = null
            soloId = null
        }
        _mode.value = AccountChoice.resolve(AccountChoice.parse(store.mode()), store.loadRefreshToken() != null)
        _update.value = null
        lastUpdateCheck = 0L
        _queue.value = emptyList()
        _incoming.value = null
        problem.value = null
        soloStopped = null
        restoring = false
        importing = false
    }

    /** Runs database and file work off the main thread. */
    suspend fun <T> local(block: suspend () -> T): T = withContext(Dispatchers.IO) { block() }

    // ---- the team server ----

    private var built: Pair<String, AgentRepository>? = null

    /** The team repository, for the server address stored now. */
    val repo: AgentRepository
        @Synchronized get() {
            val url = store.server()
            val key = store.serverKey()
            built?.let { (at, repo) -> if (at == "$url $key") return repo }
            return AgentRepository(SupabaseApi(url, key), store, EMAIL_DOMAIN).also { built = "$url $key" to it }
        }

    /** Saves the addresses of the team server and of Google Drive, as a build or a test sets them. */
    fun setAddresses(server: String, serverKey: String = "", driveUrl: String = store.driveUrl()) {
        store.saveAddresses(server, serverKey, driveUrl)
    }

    // ---- account mode ----

    private val _mode = MutableStateFlow<AccountMode?>(null)
    val mode: StateFlow<AccountMode?> = _mode.asStateFlow()

    fun setMode(m: AccountMode?) {
        store.saveMode(m?.name)
        _mode.value = m
    }

    // ---- shared signals ----

    private val _foreground = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /** Emits each time the app comes to the front. */
    val foreground: SharedFlow<Unit> = _foreground.asSharedFlow()
    fun cameToFront() { _foreground.tryEmit(Unit) }

    /** An error any screen may take (the current one does, through its handle). */
    val problem = MutableStateFlow<Exception?>(null)

    private val _incoming = MutableStateFlow<IncomingFile?>(null)
    /** The file shared to the app, as a flow the screens watch. */
    val incomingFile: StateFlow<IncomingFile?> = _incoming.asStateFlow()
    /** The file shared to the app, until it is taken. */
    var incoming: IncomingFile?
        get() = _incoming.value
        set(value) { _incoming.value = value }
    fun takeIncoming(): IncomingFile? = _incoming.getAndUpdate { null }

    /** Why Solo work is stopped ("Sign in again.", turned off), or null. */
    @Volatile var soloStopped: String? = null
    /** Bumped when a Solo session ends or its file is replaced; work of an older run is dropped. */
    @Volatile var soloRun: Int = 0
    @Volatile var restoring: Boolean = false
    @Volatile var importing: Boolean = false

    // ---- app update ----

    private val _update = MutableStateFlow<VersionInfo?>(null)
    /** The server's last answer about the newest app. */
    val update: StateFlow<VersionInfo?> = _update.asStateFlow()
    @Volatile private var lastUpdateCheck = 0L

    /** Asks the server for the newest app unless it was asked within [maxAgeMs]. */
    suspend fun checkForUpdate(maxAgeMs: Long): VersionInfo? {
        val now = System.currentTimeMillis()
        if (lastUpdateCheck > 0 && !UpdateRule.due(lastUpdateCheck, now, maxAgeMs)) return _update.value
        lastUpdateCheck = now
        return UpdateApi(store.server()).check().also { _update.value = it }
    }

    suspend fun checkUpdateAgainNow() { checkForUpdate(0L) }

    // ---- the phone file: results waiting to be sent ----

    private var outboxOrNull: Outbox? = null
    private var sender: Pair<AgentRepository, OutboxSender>? = null

    /** The queue of results and call reports waiting for the server, in phone.db. */
    val outbox: Outbox
        @Synchronized get() = outboxOrNull ?: Outbox(PhoneDb.open(app, store.dbKey())).also { outboxOrNull = it }

    private val _queue = MutableStateFlow<List<Outbox.Item>>(emptyList())
    /** Items that need the agent's attention, as refreshQueue last read them. */
    val queue: StateFlow<List<Outbox.Item>> = _queue.asStateFlow()

    private val _sent = MutableSharedFlow<List<Outbox.Item>>(extraBufferCapacity = 8)
    /** Items just delivered by a sendQueue pass. */
    val sent: SharedFlow<List<Outbox.Item>> = _sent.asSharedFlow()

    @Synchronized
    private fun sender(): OutboxSender {
        val r = repo
        sender?.let { (forRepo, s) -> if (forRepo === r) return s }
        return OutboxSender(outbox, r).also { sender = r to it }
    }

    /** Sends what is due; while something still waits, the background worker is scheduled. */
    suspend fun sendQueue(): OutboxSender.Report {
        val report = local { sender().flush() }
        if (report.sent.isNotEmpty()) _sent.tryEmit(report.sent)
        if (report.pending > 0 && !report.signedOut) OutboxWorker.schedule(app)
        refreshQueue()
        return report
    }

    suspend fun refreshQueue() {
        _queue.value = local { outbox.attention() }
    }

    // ---- the Solo file ----

    /** The open Solo file of the signed-in Solo account, or null. */
    @Volatile var soloBackend: LocalBackend? = null
        private set
    private var soloId: String? = null

    /** Opens the Solo file of the stored licence (or keeps it open); null while no licence is known. */
    @Synchronized
    fun openSolo(): LocalBackend? {
        val id = store.soloLicenceId()
        if (soloId != id) closeLocalFile()
        if (id == null) return null
        soloBackend?.let { return it }
        return LocalBackend(
            SoloDb.open(app, id, store.dbKey()),
            me = { SoloMe(id, store.soloName() ?: "", store.soloSignIn() ?: "") },
            licenceRefusal = {
                soloStopped ?: LocalBackend.LICENCE_FIRST.takeIf {
                    LicenceRule.state(store.soloLastOk(), System.currentTimeMillis()) == LicenceState.EXPIRED
                }
            },
        ).also { soloBackend = it; soloId = id }
    }

    @Synchronized
    fun closeLocalFile() {
        soloBackend?.let { runCatching { it.close() } }
        soloBackend = null
        soloId = null
    }

    /** Runs [block] on [licenceId]'s file: the open one, or one opened for the moment. */
    @Synchronized
    private fun <T> withSolo(licenceId: String, block: (LocalBackend) -> T): T {
        soloBackend?.let { if (soloId.equals(licenceId, ignoreCase = true)) return block(it) }
        val other = LocalBackend(SoloDb.open(app, licenceId, store.dbKey()), me = { SoloMe(licenceId, "", "") })
        try {
            return block(other)
        } finally {
            other.close()
        }
    }

    fun soloCounts(licenceId: String): RemoveCounts = withSolo(licenceId) { it.setup.removeCounts() }

    fun exportSolo(licenceId: String, out: OutputStream): ExportCounts = withSolo(licenceId) { it.export.write(out) }

    /** Removes the file of [licenceId] when nothing is in it; true when it is gone. */
    @Synchronized
    fun removeSoloIfEmpty(licenceId: String): Boolean {
        if (soloId.equals(licenceId, ignoreCase = true)) closeLocalFile()
        val sql = SoloDb.open(app, licenceId, store.dbKey())
        val empty = try { SoloDb.isEmpty(sql) } finally { sql.close() }
        return empty && SoloDb.remove(app, licenceId)
    }

    /** Removes the Solo file of [licenceId] from the phone. */
    @Synchronized
    fun removeSolo(licenceId: String): Boolean {
        if (soloId.equals(licenceId, ignoreCase = true)) closeLocalFile()
        return SoloDb.remove(app, licenceId)
    }

    /** Files made to be shared or saved out (the FileProvider's "exports"). */
    fun exportDir(): File = File(app.cacheDir, "exports").apply { mkdirs() }

    /** Backup files being read for a restore; [clean] empties the folder first. */
    fun restoreDir(clean: Boolean): File = File(app.cacheDir, "restore").apply {
        if (clean) deleteRecursively()
        mkdirs()
    }

    /** The backup account of the stored Solo licence, open or not. */
    data class SoloTarget(val account: String)

    fun soloTarget(): SoloTarget? = store.soloLicenceId()?.let { SoloTarget(it.lowercase()) }

    /** This build has no preview mode: the daily backup always checks the account first. */
    fun soloIsPreview(): Boolean = false

    /**
     * Puts the backup [file] in place of the Solo file: the backup is loaded into a new file, which
     * then replaces the old one; the old one stays when anything fails.
     */
    fun restoreSolo(file: File, backupKey: ByteArray): BackupCounts {
        val id = store.soloLicenceId() ?: error("No Solo account on this phone")
        val name = SoloDb.restoreName(id)
        restoring = true
        try {
            synchronized(this) { closeLocalFile() }
            app.deleteDatabase(name)
            val counts = try {
                val target = PhoneDb.open(app, store.dbKey(), name, {}, false)
                try {
                    file.inputStream().buffered().use { SoloBackup.open(it, id).restore(backupKey, target) }
                } finally {
                    target.close()
                }
            } catch (e: Exception) {
                app.deleteDatabase(name)
                throw e
            }
            synchronized(this) {
                SoloDb.remove(app, id)
                check(app.getDatabasePath(name).renameTo(app.getDatabasePath(SoloDb.fileName(id)))) { "Could not put the backup in place" }
                app.deleteDatabase(name)
            }
            return counts
        } finally {
            restoring = false
            runCatching { openSolo() }
        }
    }

    /** After a restore from Drive: Drive backups go on again. */
    fun driveOnAfterRestore(account: String) {
        store.saveDriveLink(account, DriveLink.ON)
        DriveBackupWorker.schedule(app, store.driveMobileData())
    }
}
