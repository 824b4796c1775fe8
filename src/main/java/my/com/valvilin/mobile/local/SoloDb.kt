/*
 * Turns a licence id into an on-phone database file name, and opens, lists, compares and deletes
 * those files. fileName builds names and licencesOnPhone parses them back, so both depend on the
 * same prefix and suffix. open hands SoloDbSchema::migrate to PhoneDb.open and then stamps the
 * licence id into meta.
 */
package my.com.valvilin.mobile.local

import android.content.Context
import java.util.Locale

/**
 * The Phone-tier account files on the phone. One file per licence id, so a phone
 * that has been used on two accounts keeps them separate.
 *
 * This object only locates and opens a file.
 */
object SoloDb {

    /**
     * Shared by fileName and licencesOnPhone; changing it hides existing files from the listing.
     */
    private const val PREFIX = "solo-"
    private const val SUFFIX = ".db"

    /**
     * File name for a licence id.
     *
     * The id is checked and lower-cased before it becomes part of a path, so a crafted
     * id cannot turn into `../`.
     */
    fun fileName(licenceId: String): String {
        // Only hex digits and hyphens are allowed, 1 to 64 of them. An empty or other id throws
        // IllegalArgumentException.
        require(licenceId.matches(Regex("^[0-9a-fA-F-]{1,64}$"))) { "Not a licence id" }
        // Example: "AB-12" gives "solo-ab-12.db".
        return "$PREFIX${licenceId.lowercase(Locale.ROOT)}$SUFFIX"
    }

    /** The file a restore writes to. */
    fun restoreName(licenceId: String) = "restore-" + fileName(licenceId)

    /**
     * Open the account's file, creating and migrating it on first use.
     */
    fun open(ctx: Context, licenceId: String, randomKey: ByteArray): Sql {
        // The meta insert below needs the meta table to exist once the file is open.
        val sql = PhoneDb.open(ctx, randomKey, fileName(licenceId), SoloDbSchema::migrate, false)
        // Stamped once, on first open.
        sql.exec("insert or ignore into meta (key, value) values ('licence_id', ?)", licenceId.lowercase(Locale.ROOT))
        return sql
    }

    /** Licence ids of the Phone-tier account files on this phone. */
    fun licencesOnPhone(ctx: Context): List<String> =
        ctx.databaseList()
            .filter { it.startsWith(PREFIX) && it.endsWith(SUFFIX) }
            .map { it.removePrefix(PREFIX).removeSuffix(SUFFIX) }

    /**
     * Whether this phone already holds a Phone-tier account under a DIFFERENT licence.
     */
    fun otherAccountOnPhone(ctx: Context, licenceId: String): Boolean =
        other(licencesOnPhone(ctx), licenceId) != null

    /**
     * The first stored account that is not [licenceId], or null.
     */
    fun other(onPhone: List<String>, licenceId: String): String? =
        onPhone.firstOrNull { it != licenceId.lowercase(Locale.ROOT) }

    /**
     * True when none of the lists, customers, calls and dnc tables has a row.
     */
    fun isEmpty(sql: Sql): Boolean =
        listOf("lists", "customers", "calls", "dnc").all { count(sql, "select count(*) from $it") == 0 }

    /**
     * Returns the result of Context.deleteDatabase. A malformed id throws from fileName instead of
     * returning false.
     */
    fun remove(ctx: Context, licenceId: String): Boolean =
        ctx.deleteDatabase(fileName(licenceId))
}
