/*
 * Guesses which source columns hold which import fields, using only a file's first rows. Header
 * text is normalised by key() and looked up in per-field key lists, which are tried in MATCH_ORDER
 * with NOTES last. guess() first settles whether row 1 is a heading, then picks the phone column
 * by counting non-null SoloPhone.mobile results per column. It then assigns text fields by header,
 * using each column at most once, and returns everything as a ColumnMap.
 */
package my.com.valvilin.mobile.imports

import my.com.valvilin.mobile.rules.SoloPhone

object ImportColumns {

    const val EXTRA_MAX = 20

    // Web-app headers, normalised (see key()), per field.
    val WEB_HEADERS: Map<Field, List<String>> = mapOf(
        Field.PHONE to listOf(
            "phoneno", "phone", "phonenumber", "mobile", "mobileno", "mobilenumber",
            "tel", "telno", "telephone", "notel", "notelefon", "telefon", "nombortelefon", "hp", "nohp", "handphone",
            "contact", "contactno", "contactnumber"
        ),
        Field.NAME to listOf(
            "customername", "name", "nama", "fullname", "namapenuh", "customer",
            "namapelanggan", "pelanggan"
        ),
        Field.ORDER_NO to listOf("orderno", "ordernumber", "noorder", "orderid", "order"),
        Field.PRODUCT_CODE to listOf("productcode", "prodcode", "itemcode", "modelcode", "kodproduk"),
        Field.PRODUCT to listOf("productname", "product", "model", "item", "produk", "namaproduk"),
        Field.ORDER_STATUS to listOf("orderstatus", "statusorder"),
        Field.CHS_STATUS to listOf("chsstatus", "chs"),
        Field.NET_MONTH to listOf("netmonth", "netmonths", "nettmonth"),
        Field.ORDER_DATE to listOf("orderdate", "dateorder", "tarikhorder", "date"),
        Field.OTHER_ORDERS to listOf("otherorders", "otherorder", "orderlain", "additionalorders")
    )

    /**
     * Already-normalised keys for the NOTES field; NOTES is not in WEB_HEADERS and is matched
     * through headersOf instead.
     */
    val NOTES_HEADERS: List<String> = listOf(
        "notes", "note", "nota",
        "catatan", "remarks", "remark", "comment", "comments", "keterangan"
    )

    val IGNORE: Set<String> = setOf("no", "bil", "bilangan", "sn", "sno", "rowno", "")

    /** Header-matched fields in matching order, with NOTES last. */
    private val MATCH_ORDER = WEB_HEADERS.keys.toList() + Field.NOTES

    // ── normalisation ────────────────────────────────────────────────────────────────────────────
    /** Normalise a header for column matching: lowercase, strip spaces/punct. */
    fun key(header: String): String =
        header.lowercase().replace(Regex("[^a-z0-9]"), "")

    /**
     * NOTES is looked up separately because it has no WEB_HEADERS entry; getValue throws for any
     * other field missing from that map.
     */
    fun headersOf(f: Field): List<String> =
        if (f == Field.NOTES) NOTES_HEADERS else WEB_HEADERS.getValue(f)

    /**
     * Map source columns to fields from the first rows of a file.
     * • [headings] forces the row rule; `null` decides it from the file (numeric row 1 ⇒ headless).
     * • Phone is content-fitted: the column with the most mobile-shaped values.
     * • Text fields are header-matched only, each column used at most once.
     */
    fun guess(first: List<List<String>>, sample: Int = 200, headings: Boolean? = null): ColumnMap {
        // Width is the widest row among the first sample + 1 rows, so a possible heading row plus
        // sample data rows are covered; no rows gives 0.
        val cols = first.take(sample + 1).maxOfOrNull { it.size } ?: 0
        // A missing first row becomes an empty list, so every key below is "".
        val row1 = first.firstOrNull() ?: emptyList()

        // One key per column up to cols, padding short row 1 with "", so key indices line up with
        // column indices; for example "Phone No." becomes "phoneno".
        val keys = (0 until cols).map { key(row1.getOrElse(it) { "" }) }
        // Each field maps to every column index whose key is in its list, in ascending order; a
        // field with no match gets an empty list.
        val matches = MATCH_ORDER.associateWith { f -> keys.indices.filter { keys[it] in headersOf(f) } }

        // Headings vs headerless: row 1 holding a mobile number means headerless; otherwise, if no
        // header matches any field, a row 1 cell made only of digits and phone punctuation also means
        // headerless. The caller can override.
        val numericRow1 = row1.any { SoloPhone.mobile(it) != null && it.count { ch -> ch.isDigit() } >= 9 }
        // This check runs only when no header matched any field; for example a row 1 cell "12.5"
        // has digits and only allowed punctuation, so row 1 is treated as data.
        val dateLike = matches.values.all { it.isEmpty() } &&
            row1.any { it.any { ch -> ch.isDigit() } && it.all { ch -> ch.isDigit() || ch in "+-() ." } }
        // An explicit headings argument always wins; otherwise row 1 is a heading unless either
        // check above fired.
        val isHeadings = headings ?: !(numericRow1 || dateLike)
        // Sampled data skips the heading row when there is one and keeps at most sample rows.
        val data = (if (isHeadings) first.drop(1) else first).take(sample)

        // Phone = the column whose values are mobiles, among the header-matched phone columns if
        // there are any (headed), else among all columns. A header-matched column qualifies even
        // without mobile hits. Ties go to the leftmost column.
        val counts = IntArray(cols) { c -> data.count { SoloPhone.mobile(it.getOrNull(c)) != null } }
        // Header matches for phone count only when row 1 is a heading; in a headerless file row 1
        // is data, so its keys mean nothing.
        val phoneHeader = if (isHeadings) matches.getValue(Field.PHONE) else emptyList()
        // Candidates are the header-matched phone columns if there are any, else all columns. Only
        // those with hits, or a matching header, are kept. The highest count wins; because ties
        // compare by descending index, the lower index ranks higher. For example counts [0,5,5]
        // pick column 1. No candidate gives null and leaves PHONE unmapped.
        val mobileCol = (phoneHeader.ifEmpty { (0 until cols).toList() })
            .filter { counts[it] > 0 || it in phoneHeader }
            .maxWithOrNull(compareBy<Int> { counts[it] }.thenByDescending { it })

        // Insertion order is kept: PHONE first, then the text fields in MATCH_ORDER.
        val byKey = LinkedHashMap<Field, Int>()
        if (mobileCol != null) byKey[Field.PHONE] = mobileCol
        if (isHeadings) {
            // Headed: match text fields by header. Consume each column at most once (a filled "order
            // no" can't also read as a "remark"), in matching order.
            for (f in MATCH_ORDER) {
                if (f == Field.PHONE) continue
                // The leftmost matching column not already claimed is used; if all are claimed,
                // the field stays unmapped. With two "Name" columns, NAME takes the first one.
                matches.getValue(f).firstOrNull { it !in byKey.values }?.let { byKey[f] = it }
            }
        }
        // Fields missing from byKey are returned unmapped; row1 is passed through raw, not
        // normalised.
        return ColumnMap(isHeadings, cols, row1, byKey)
    }
}
