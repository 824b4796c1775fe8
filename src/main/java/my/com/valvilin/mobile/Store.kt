/*
 * The phone's own settings, in the app's private SharedPreferences: the team login's session
 * values (as the repository's SessionStorage), the chosen account mode, the server and Drive
 * addresses, the database key, the Solo account, the update card, the phone setup choices and
 * each backup account's keys, last backup and Drive link.
 */
package my.com.valvilin.mobile

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import my.com.valvilin.mobile.backup.BackupKeys
import my.com.valvilin.mobile.backup.BackupKeysText
import my.com.valvilin.mobile.backup.DriveLink
import my.com.valvilin.mobile.backup.LastBackup
import my.com.valvilin.mobile.data.SessionStorage

/** Settings kept on the phone. */
class Store(ctx: Context) : SessionStorage {
    private val p: SharedPreferences = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)

    private fun put(key: String, value: String?) {
        val e = p.edit()
        if (value == null) e.remove(key) else e.putString(key, value)
        e.apply()
    }

    // ---- the team login (SessionStorage) ----

    override fun lastCompanyCode(): String? = p.getString("company", null)
    override fun saveLastCompanyCode(code: String?) = put("company", code)
    override fun lastLoginId(): String? = p.getString("login_id", null)
    override fun saveLastLoginId(loginId: String?) = put("login_id", loginId)
    override fun loadRefreshToken(): String? = p.getString("refresh_token", null)
    override fun saveRefreshToken(token: String?) = put("refresh_token", token)

    /** Made once per install. */
    @Synchronized
    override fun installId(): String =
        p.getString("install_id", null) ?: UUID.randomUUID().toString().also { put("install_id", it) }

    /** The device id the server gave this phone. */
    fun deviceId(): String? = p.getString("device_id", null)
    fun saveDeviceId(id: String?) = put("device_id", id)

    // ---- mode and addresses ----

    fun mode(): String? = p.getString("mode", null)
    fun saveMode(mode: String?) = put("mode", mode)

    /** The team server's address; blank means this build has none. */
    fun server(): String = p.getString("server_url", "")!!
    /** The team server's public API key, sent with every call. */
    fun serverKey(): String = p.getString("server_key", "")!!
    /** Google Drive's base address. */
    fun driveUrl(): String = p.getString("drive_url", "https://www.googleapis.com/")!!

    fun saveAddresses(server: String, serverKey: String, driveUrl: String) = p.edit()
        .putString("server_url", server).putString("server_key", serverKey).putString("drive_url", driveUrl)
        .apply()

    /** The key of the phone's databases: 32 random bytes, made on first use. */
    @Synchronized
    fun dbKey(): ByteArray {
        p.getString("db_key", null)?.let { return Base64.getDecoder().decode(it) }
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        // commit, not apply: the key must be on disk before a database is made with it.
        p.edit().putString("db_key", Base64.getEncoder().encodeToString(key)).commit()
        return key
    }

    // ---- Solo account ----

    fun soloSignIn(): String? = p.getString("solo_sign_in", null)
    fun soloName(): String? = p.getString("solo_name", null)
    fun soloLicenceId(): String? = p.getString("solo_licence", null)

    /** Writes all three; a null clears that value, so a new sign-in starts without the old licence. */
    fun saveSolo(signIn: String, name: String?, licenceId: String?) {
        put("solo_sign_in", signIn)
        put("solo_name", name)
        put("solo_licence", licenceId)
    }

    fun soloLastOk(): Long = p.getLong("solo_last_ok", 0L)
    fun setSoloLastOk(ms: Long) = p.edit().putLong("solo_last_ok", ms).apply()
    fun soloLastTry(): Long = p.getLong("solo_last_try", 0L)
    fun setSoloLastTry(ms: Long) = p.edit().putLong("solo_last_try", ms).apply()

    // ---- update card and phone setup ----

    fun updateLaterOn(): String? = p.getString("update_later", null)
    fun setUpdateLaterOn(day: String) = put("update_later", day)

    /** The SIM slot chosen for work calls, or null to let the phone ask. */
    fun simSlot(): Int? = p.getInt("sim_slot", -1).takeIf { it >= 0 }
    fun saveSimSlot(slot: Int?) = p.edit().putInt("sim_slot", slot ?: -1).apply()

    /** The WhatsApp app picked to open chats in, or null to ask. */
    fun whatsappApp(): String? = p.getString("whatsapp_app", null)
    fun saveWhatsappApp(pkg: String?) = put("whatsapp_app", pkg)

    /** Whether the phone maker's settings step of phone setup is done. */
    fun makerDone(): Boolean = p.getBoolean("maker_done", false)
    fun saveMakerDone(done: Boolean) = p.edit().putBoolean("maker_done", done).apply()

    // ---- backups, per backup account ----

    fun backupKeys(account: String): BackupKeys? {
        val key = p.getString("backup_key_$account", null) ?: return null
        val locks = BackupKeysText.locks(p.getString("backup_locks_$account", null) ?: return null) ?: return null
        return BackupKeys(Base64.getDecoder().decode(key), locks)
    }

    fun saveBackupKeys(account: String, keys: BackupKeys?) {
        put("backup_key_$account", keys?.let { Base64.getEncoder().encodeToString(it.key) })
        put("backup_locks_$account", keys?.let { BackupKeysText.locks(it.locks) })
    }

    fun lastBackup(account: String): LastBackup? {
        val where = p.getString("last_backup_where_$account", null) ?: return null
        return LastBackup(p.getLong("last_backup_at_$account", 0L), where)
    }

    fun saveLastBackup(account: String, last: LastBackup) = p.edit()
        .putLong("last_backup_at_$account", last.at).putString("last_backup_where_$account", last.where).apply()

    fun driveLink(account: String): DriveLink =
        runCatching { DriveLink.valueOf(p.getString("drive_link_$account", null)!!) }.getOrDefault(DriveLink.OFF)

    fun saveDriveLink(account: String, link: DriveLink) = put("drive_link_$account", link.name)

    fun driveMobileData(): Boolean = p.getBoolean("drive_mobile_data", false)
    fun setDriveMobileData(on: Boolean) = p.edit().putBoolean("drive_mobile_data", on).apply()
}
