/*
 * Builds the contact list in three provider queries: phone-number rows are folded per contact id
 * into an accumulator, then user group titles are loaded, then group memberships attach those
 * titles as labels. Only the first query decides which contacts exist. The two group queries can
 * only add labels, and a failure in them leaves the contacts intact.
 */
package my.com.valvilin.mobile.calling

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract.CommonDataKinds.GroupMembership
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.Groups
import androidx.core.content.ContextCompat
import my.com.valvilin.mobile.rules.ContactNumber
import my.com.valvilin.mobile.rules.PhoneContact

/** Reads phone contacts with their numbers and group labels. Degrades to empty if
 *  READ_CONTACTS was denied. */
object ContactsReader {

    fun allowed(ctx: Context) =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    fun read(ctx: Context): List<PhoneContact> {
        // Per-contact accumulator; name is mutable so that a later row can supply a name when the
        // first row's is blank.
        data class Acc(
            var name: String?,
            val numbers: MutableList<ContactNumber> = mutableListOf(),
            val labels: MutableSet<String> = mutableSetOf(),
        )

        if (!allowed(ctx)) return emptyList()
        val resolver = ctx.contentResolver
        // Insertion order is kept, so the result lists contacts in the order their first number
        // row arrives.
        val byId = LinkedHashMap<Long, Acc>()

        // Sorting on IS_PRIMARY descending puts every primary-number row first. So a contact's
        // primary number is the first entry in its numbers, and contacts that have one come
        // earlier in the result.
        val cursor = resolver.query(
            Phone.CONTENT_URI,
            arrayOf(
                Phone.CONTACT_ID,
                Phone.DISPLAY_NAME_PRIMARY,
                Phone.NUMBER,
                Phone.TYPE,
                Phone.IS_PRIMARY,
            ),
            null,
            null,
            "${Phone.IS_PRIMARY} DESC",
        ) ?: return emptyList()

        cursor.use {
            while (it.moveToNext()) {
                val id = it.getLong(0)
                // Rows with no number are skipped before an entry is made, so a contact whose
                // numbers are all null never appears.
                val number = it.getString(2) ?: continue
                val acc = byId.getOrPut(id) { Acc(name = it.getString(1)) }
                if (acc.name.isNullOrBlank()) acc.name = it.getString(1)
                // Numbers are not deduplicated; a TYPE_HOME row gives isMobile false, and only
                // TYPE_MOBILE gives true.
                acc.numbers.add(ContactNumber(number, it.getInt(3) == Phone.TYPE_MOBILE))
            }
        }
        // No contacts means no labels to attach, so both group queries are skipped.
        if (byId.isEmpty()) return emptyList()

        val groupNames = HashMap<Long, String>()
        // Group labels are optional; any failure reading them is ignored.
        runCatching {
            // Only user-created groups (no system id) with a non-empty title.
            resolver.query(
                Groups.CONTENT_URI,
                arrayOf(Groups._ID, Groups.TITLE, Groups.SYSTEM_ID),
                "${Groups.DELETED} = 0",
                null,
                null,
            )?.use {
                while (it.moveToNext()) {
                    val title = it.getString(1)?.trim()
                    if (!title.isNullOrEmpty() && it.getString(2) == null) {
                        groupNames[it.getLong(0)] = title
                    }
                }
            }
            if (groupNames.isNotEmpty()) {
                resolver.query(
                    Data.CONTENT_URI,
                    arrayOf(GroupMembership.CONTACT_ID, GroupMembership.GROUP_ROW_ID),
                    "${Data.MIMETYPE} = ?",
                    arrayOf(GroupMembership.CONTENT_ITEM_TYPE),
                    null,
                )?.use {
                    while (it.moveToNext()) {
                        // Memberships in system or untitled groups are dropped here. The label set
                        // merges two groups that share a title.
                        val title = groupNames[it.getLong(1)] ?: continue
                        // Members without a number row have no entry in byId and are ignored.
                        byId[it.getLong(0)]?.labels?.add(title)
                    }
                }
            }
        }

        return byId.map { (id, acc) -> PhoneContact(id, acc.name, acc.numbers, acc.labels) }
    }
}
