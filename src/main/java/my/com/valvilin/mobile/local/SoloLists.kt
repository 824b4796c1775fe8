/*
 * Keeps the solo mode's calling lists and their customers in a local database through Sql, and
 * enforces the limits: unique list names, one customer per mobile number, no number from the
 * do-not-call list, and a cap on customers across all lists. Each write method runs its checks and
 * changes inside one sql.tx block, and every refusal is a SoloProblem whose message is ready to
 * show. Reads return SoloList and FoundCustomer rows, with statuses passed through statusLabel,
 * and now() supplies every timestamp. knownNumbers lets a caller mark picked contacts before
 * importContacts, which applies the same checks to each contact and counts what it skipped.
 */
package my.com.valvilin.mobile.local

import my.com.valvilin.mobile.data.FoundCustomer
import my.com.valvilin.mobile.rules.SoloPhone

/** Lists and customers of the solo mode, kept on the phone.
 *
 *  A mobile number is on at most one customer, and a number on the do-not-call list is
 *  never added.
 *
 *  [statusLabel] renders a status for display. */
class SoloLists(
    private val sql: Sql,
    private val now: () -> Long,
    private val statusLabel: (String?) -> String?,
) {
    /**
     * The left join keeps lists with no customers, and coalesce turns their null sums into 0.
     * Example: a list whose customers are one 'retry' with attempts 2, one 'new' on dnc and one
     * with another status gives total 3, called 1, left 1.
     */
    fun lists(): List<SoloList> = sql.query(
        """select l.id, l.name, count(c.id),
                  coalesce(sum(case when c.attempts > 0 then 1 else 0 end), 0),
                  coalesce(sum(case when c.status in ('new', 'retry', 'callback')
                                     and not exists (select 1 from dnc d where d.phone = c.phone) then 1 else 0 end), 0)
             from lists l left join customers c on c.list_id = l.id
            group by l.id order by lower(l.name), l.id""",
    ) { SoloList(it.long(0)!!, it.string(1)!!, it.int(2) ?: 0, it.int(3) ?: 0, it.int(4) ?: 0) }

    /**
     * Runs the whole summary query and picks the row by id, so the answer is null once the list is
     * deleted.
     */
    fun list(id: Long): SoloList? = lists().firstOrNull { it.id == id }

    /** Create a list and return its id. */
    fun createList(name: String): Long = sql.tx {
        // except = null becomes -1 in cleanName, so every existing list counts as a clash.
        val clean = cleanName(name, except = null)
        // One stamp is used for both columns, so a new list has equal created_at and updated_at.
        val stamp = now()
        sql.exec("insert into lists (name, source, created_at, updated_at) values (?, 'phone', ?, ?)", clean, stamp, stamp)
        // The new id is read back as the largest id in lists.
        one(sql, "select max(id) from lists") { it.long(0) }!!
    }

    fun renameList(id: Long, name: String) = sql.tx {
        if (count(sql, "select count(*) from lists where id = ?", id) == 0) throw SoloProblem(LIST_GONE)
        // except = id lets a list keep its own name or change only its case.
        sql.exec("update lists set name = ?, updated_at = ? where id = ?", cleanName(name, except = id), now(), id)
    }

    /**
     * Gives the numbers a caller can show before deleteList. It runs outside a tx and does not
     * check that the list exists.
     */
    fun deleteCounts(id: Long): ListDeleteCounts = ListDeleteCounts(
        count(sql, "select count(*) from customers where list_id = ?", id),
        count(sql, "select count(*) from calls where customer_id in (select id from customers where list_id = ?)", id),
    )

    /** Refuses while a call of the list has no result yet. The meta keys that point at one
     *  of the list's customers are cleared too, so nothing points at a removed customer. */
    fun deleteList(id: Long) = sql.tx {
        if (count(sql, "select count(*) from lists where id = ?", id) == 0) throw SoloProblem(LIST_GONE)
        // A call is still open while it has no result_code and its state is not 'saved'.
        if (count(sql, """select count(*) from calls where result_code is null and state <> 'saved'
                                  and customer_id in (select id from customers where list_id = ?)""", id) > 0)
            throw SoloProblem("A call of this list has no result yet. Save it on Home first.")
        // Meta values are stored as text, so they are cast before they are compared with customer
        // ids.
        sql.exec("delete from meta where key in ('current_customer', 'chosen_customer')" +
            " and cast(value as integer) in (select id from customers where list_id = ?)", id)
        // Calls are kept but detached, so the call log outlives the customers. Rows that refer to
        // customers go before the customers, and the list itself goes last.
        sql.exec("update calls set customer_id = null where customer_id in (select id from customers where list_id = ?)", id)
        sql.exec("delete from customer_history where customer_id in (select id from customers where list_id = ?)", id)
        sql.exec("delete from field_values where customer_id in (select id from customers where list_id = ?)", id)
        sql.exec("delete from customers where list_id = ?", id)
        sql.exec("delete from imports where list_id = ?", id)
        sql.exec("delete from lists where id = ?", id)
    }

    /** The list's customers, optionally matching what was typed: digits are part of a
     *  number to find, a word is part of a name. */
    fun customers(listId: Long, query: String = ""): ListCustomers {
        val typed = query.trim()
        val digits = typed.filter { it.isDigit() }
        val exact = SoloPhone.mobile(typed)
        // A number typed in full is found exactly; part of one, or a name, is found loosely.
        val (extra, params) = when {
            typed.isEmpty() -> "" to emptyList<String>()
            // "012-345 6789" has 10 digits and parses, so it matches the stored number exactly.
            exact != null && digits.length >= 9 -> " and phone = ?" to listOf(exact)
            // "345 67" gives digits "34567", which equals the input without spaces and dashes, so
            // the match is loose. "Ali 012" does not, so it falls to the name search.
            digits.isNotEmpty() && digits == typed.filter { !it.isWhitespace() && it != '-' } ->
                " and phone like ?" to listOf("%$digits%")
            else -> " and lower(coalesce(name, '')) like ?" to listOf("%${typed.lowercase()}%")
        }
        // One row more than shown, so the caller knows whether the list was cut off.
        val found = sql.query(
            """select id, name, phone, product, order_no, status from customers
                                  where list_id = ?$extra order by lower(coalesce(name, '')), id limit ${PAGE + 1}""",
            listId, *params.toTypedArray(),
        ) { c ->
            val mobile = c.string(2)
            // A null phone gives a null last-four and a null mobile.
            FoundCustomer(c.long(0)!!, c.string(1), mobile?.takeLast(4), c.string(3), c.string(4), statusLabel(c.string(5)), mobile)
        }
        return ListCustomers(found.take(PAGE), found.size > PAGE)
    }

    /** Add one customer to a list by hand. */
    fun addCustomer(c: NewCustomer): Long = sql.tx {
        if (c.listId == null || count(sql, "select count(*) from lists where id = ?", c.listId) == 0)
            throw SoloProblem("Pick a list.")
        // Runs of whitespace collapse to one space before the length check.
        val name = c.name.trim().replace(Regex("\\s+"), " ")
        if (name.isEmpty()) throw SoloProblem("Type the customer's name.")
        if (name.length > NAME_MAX) throw SoloProblem("The name can have at most $NAME_MAX characters.")
        // A blank number and a number that is not a valid mobile get different messages.
        val phone = SoloPhone.mobile(c.phone)
            ?: throw SoloProblem(if (c.phone.isBlank()) "Type the mobile number." else "Type a Malaysian mobile number, like 012-345 6789.")
        // Empty product and notes are stored as null, not as "".
        val product = c.product.trim().ifEmpty { null }
        if ((product?.length ?: 0) > PRODUCT_MAX) throw SoloProblem("The product can have at most $PRODUCT_MAX characters.")
        val notes = c.notes.trim().ifEmpty { null }
        if ((notes?.length ?: 0) > NOTES_MAX) throw SoloProblem("Notes can have at most $NOTES_MAX characters.")

        // The do-not-call check comes before the duplicate check, so a number that is on both is
        // reported as do-not-call.
        if (count(sql, "select count(*) from dnc where phone = ?", phone) > 0)
            throw SoloProblem("This number is on your Do not call list.")
        // A row here means the number is already taken. The join is a left join, so the owner or
        // the list name can be null, and the message below covers both.
        val onPhone = one(
            sql, "select c.name, l.name from customers c left join lists l on l.id = c.list_id where c.phone = ?", phone,
        ) { it.string(0) to it.string(1) }
        if (onPhone != null) {
            val owner = onPhone.first ?: "a customer"
            val listName = onPhone.second?.let { " in \"$it\"" } ?: ""
            throw SoloProblem("This number is already on the phone: $owner$listName.")
        }
        // The cap counts customers across all lists.
        if (count(sql, "select count(*) from customers") >= CUSTOMERS_MAX)
            throw SoloProblem("The phone holds at most ${"%,d".format(CUSTOMERS_MAX)} customers. Delete a list you no longer need first.")

        val stamp = now()
        sql.exec(
            """insert into customers (list_id, name, phone, phone_last4, product, status, attempts, created_at, updated_at)
                    values (?, ?, ?, ?, ?, 'new', 0, ?, ?)""",
            c.listId, name, phone, phone.takeLast(4), product, stamp, stamp,
        )
        // The number is unique among customers, so looking it up by phone finds the row just
        // inserted.
        val newId = one(sql, "select id from customers where phone = ?", phone) { it.long(0) }!!
        // Notes are saved as a 'note' history entry whose status stays 'new'.
        notes?.let { sql.exec("""insert into customer_history (customer_id, at, kind, old_status, new_status, note)
                        values (?, ?, 'note', 'new', 'new', ?)""", newId, stamp, it) }
        sql.exec("update lists set updated_at = ? where id = ?", stamp, c.listId)
        return@tx newId
    }

    /** <mobile, reason>: every number the phone already knows. */
    fun knownNumbers(): Map<String, String> {
        // Do-not-call numbers are written last, so a number that is on both lists maps to ON_DNC.
        val known = HashMap<String, String>()
        sql.query("select phone from customers where phone is not null") { it.string(0)!! }
            .forEach { known[it] = ON_PHONE }
        sql.query("select phone from dnc") { it.string(0)!! }
            .forEach { known[it] = ON_DNC }
        return known
    }

    /** Add the picked contacts to a list, counting what could not be. */
    fun importContacts(listId: Long?, contacts: List<Pair<String, String>>): ImportSummary = sql.tx {
        if (listId == null || count(sql, "select count(*) from lists where id = ?", listId) == 0)
            throw SoloProblem("Pick a list.")
        if (contacts.isEmpty()) throw SoloProblem("Pick at least one contact.")
        // room is the space left under the cap. Example: with 99,998 customers and 5 new valid
        // contacts, 2 are added and 3 are counted as capacity.
        var room = CUSTOMERS_MAX - customerCount()
        val stamp = now()
        var added = 0; var duplicates = 0; var dnc = 0; var capacity = 0
        for ((name, raw) in contacts) {
            // Unparsable numbers are not counted, so the four counts can add up to less than
            // contacts.size.
            val mobile = SoloPhone.mobile(raw) ?: continue // nothing to call
            if (count(sql, "select count(*) from dnc where phone = ?", mobile) > 0) { dnc++; continue }
            // Rows inserted earlier in this loop are counted as well, so a number picked twice is
            // added once and then counted as a duplicate.
            if (count(sql, "select count(*) from customers where phone = ?", mobile) > 0) { duplicates++; continue }
            if (room <= 0) { capacity++; continue }
            // A blank name falls back to the mobile number, and a long one is cut to NAME_MAX.
            val clean = name.trim().replace(Regex("\\s+"), " ").take(NAME_MAX).ifEmpty { mobile }
            sql.exec(
                """insert into customers (list_id, name, phone, phone_last4, status, attempts, created_at, updated_at)
                                values (?, ?, ?, ?, 'new', 0, ?, ?)""",
                listId, clean, mobile, mobile.takeLast(4), stamp, stamp,
            )
            added++; room--
        }
        // coalesce keeps any source the list already has, such as the 'phone' set by createList.
        if (added > 0) sql.exec("update lists set updated_at = ?, source = coalesce(source, 'contacts') where id = ?", stamp, listId)
        ImportSummary(added, duplicates, dnc, capacity)
    }

    fun customerCount(): Int = count(sql, "select count(*) from customers")

    /**
     * Shared by createList and renameList. The name comparison ignores case, and except removes
     * one list id from the clash check.
     */
    private fun cleanName(name: String, except: Long?): String {
        val clean = name.trim().replace(Regex("\\s+"), " ")
        if (clean.isEmpty()) throw SoloProblem("Type a name for the list.")
        if (clean.length > LIST_NAME_MAX) throw SoloProblem("A list name can have at most $LIST_NAME_MAX characters.")
        val also = count(sql, "select count(*) from lists where lower(name) = lower(?) and id <> ?", clean, except ?: -1L)
        if (also > 0) throw SoloProblem("You already have a list called \"$clean\".")
        return clean
    }

    /**
     * Length limits are counted after trimming. CUSTOMERS_MAX limits the whole phone, not each
     * list.
     */
    companion object {
        /** Rows shown per search. */
        const val PAGE = 100
        const val LIST_NAME_MAX = 60
        const val NAME_MAX = 100
        const val PRODUCT_MAX = 100
        const val NOTES_MAX = 1000
        const val CUSTOMERS_MAX = 100_000
        const val LIST_GONE = "This list was deleted."
        /**
         * The ON_DNC and ON_PHONE reasons are the values in knownNumbers' map.
         */
        const val ON_DNC = "On Do not call"
        const val ON_PHONE = "Already on the phone"
    }
}
