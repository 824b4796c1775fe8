/*
 * Turns device contacts into searchable rows: rows calls pick on each contact to choose one number
 * in SoloPhone's form, drops contacts with none or whose number was already taken, then sorts.
 * filter later matches queries against those stored forms, so phone search and deduplication both
 * depend on SoloPhone's output. labels collects the label values that filter's label argument is
 * checked against.
 */
package my.com.valvilin.mobile.rules

/**
 * Phone-book contacts reduced to rows and searched — platform code maps the device
 * contacts to [PhoneContact]; everything below is platform-free.
 */

/** Pure builders for the contact rows and contact search. */
object ContactRules {
    /**
     * The dialled number for one contact: among the numbers [SoloPhone] accepts, the
     * first one flagged mobile, else the first accepted one; null when none is accepted.
     */
    fun pick(c: PhoneContact): String? {
        // Rejected numbers drop out here; each accepted one is kept in SoloPhone's form and paired
        // with its mobile flag.
        val mobiles = c.numbers
            .mapNotNull { n -> SoloPhone.mobile(n.number)?.let { it to n.mobile } }
        // For [rejected, accepted A, accepted mobile B] this gives B. With only A it gives A, and
        // an empty list gives null.
        return (mobiles.firstOrNull { it.second } ?: mobiles.firstOrNull())?.first
    }

    /**
     * Device contacts → one row each: numbers reduced to their picked number,
     * contacts without a usable number dropped, duplicates (the same number on
     * several contacts) collapsed to the first, sorted by name then contact id.
     */
    fun rows(contacts: List<PhoneContact>): List<ContactRow> {
        // Shared across all contacts, so the first contact in input order keeps a number, before
        // any sorting happens.
        val seen = HashSet<String>()
        return contacts
            .mapNotNull { c ->
                val phone = pick(c) ?: return@mapNotNull null
                if (!seen.add(phone)) return@mapNotNull null
                // Runs of whitespace collapse to one space. A null or all-blank name falls back to
                // the phone, so name is never empty.
                val name = c.name?.trim()?.replace(Regex("\\s+"), " ")?.ifEmpty { null } ?: phone
                ContactRow(c.id, name, phone, c.labels)
            }
            .sortedWith(compareBy({ it.name.lowercase() }, { it.contactId }))
    }

    /** All distinct label values present in [rows], sorted case-insensitively. */
    fun labels(rows: List<ContactRow>): List<String> =
        rows.flatMap { it.labels }.distinct().sortedBy { it.lowercase() }

    /**
     * Search [rows] by [query] ∩ the optional [label]:
     *  - a query of digits (with the usual phone punctuation allowed) matches the
     *    row's phone, by [SoloPhone]'s form of the query when it has one, else by its digits;
     *  - anything else matches a case-insensitive substring of the name;
     *  - a blank query matches everything;
     *  - [label] is an include-filter — the row must carry exactly that label.
     */
    fun filter(rows: List<ContactRow>, query: String, label: String?): List<ContactRow> {
        val q = query.trim().lowercase()
        val digits = q.filter(Char::isDigit)
        // "+60 12-345" is phone-like, while "ali 1" has a letter and is searched by name.
        val phoneLike = digits.isNotEmpty() && q.all { it.isDigit() || it in " -+()" }
        return rows.filter { r ->
            if (label != null && label !in r.labels) {
                false
            } else if (q.isEmpty()) {
                true
            } else if (phoneLike) {
                // When SoloPhone returns null for the query, the bare digits are matched as a
                // substring of the stored phone.
                r.phone.contains(SoloPhone.mobile(q) ?: digits)
            } else {
                r.name.lowercase().contains(q)
            }
        }
    }
}
