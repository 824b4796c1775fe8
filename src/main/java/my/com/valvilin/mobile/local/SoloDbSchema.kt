/*
 * Keeps the Phone-tier schema as numbered lists of SQL statements and applies whichever ones a
 * file still lacks. migrateTo reads the stored version from meta and runs each list from that
 * index up to the target inside sql.tx. On a brand-new file it also seeds default result options
 * and a WhatsApp template, and it records the new version last. A file's version is the number of
 * lists it has run, so new lists must be appended to MIGRATIONS, with VERSION raised to match.
 */
package my.com.valvilin.mobile.local

/**
 * The Phone-tier account database, an SQLite file held on the phone.
 *
 * The file carries a version number and is brought up to date by numbered migrations.
 */
object SoloDbSchema {
    /**
     * Must equal MIGRATIONS.size, because migrateTo indexes MIGRATIONS up to VERSION - 1.
     */
    const val VERSION = 2

    /**
     * Version 1 is the shared PhoneDbSchema tables plus Solo-only indexes, columns and tables. Its
     * alter table statements have no if-not-exists guard, so this list may run only once per file,
     * which the stored version enforces.
     */
    private val V1 = PhoneDbSchema.TABLES + listOf(
        // One customer per phone number.
        "create unique index if not exists customers_phone on customers(phone) where phone is not null",
        "create index if not exists customers_next on customers(status, next_call_at)",

        // The last time the customer was called.
        "alter table customers add column last_called_at integer",

        // Which list this call was placed from.
        "alter table calls add column list_id integer",
        "create index if not exists calls_placed on calls(placed_at)",
        "create index if not exists calls_result on calls(result_code, placed_at)",
        "create index if not exists calls_customer on calls(customer_id, placed_at)",

        // What this phone has done to a customer.
        "create table if not exists customer_history (\n" +
            "             id integer primary key autoincrement, customer_id integer not null references customers(id) on delete cascade,\n" +
            "             at integer not null, kind text not null, old_status text, new_status text, result_code text, note text,\n" +
            "             callback_at integer, client_call_id text, request_id text unique)",
        "create index if not exists history_customer on customer_history(customer_id, at)",
        "create index if not exists history_status on customer_history(new_status, at)",

        // Work periods; an open one has no ended_at.
        "create table if not exists work_periods (\n" +
            "             id integer primary key autoincrement, kind text not null, started_at integer not null, ended_at integer)",
        "create index if not exists work_open on work_periods(ended_at, started_at)",
    )

    /**
     * Version 2 only adds the imports table, so a file already at version 1 runs just this list.
     */
    private val V2 = listOf(
        // One row per list import, with its counts and state.
        "create table if not exists imports (\n" +
            "             id integer primary key autoincrement, list_id integer, file_name text not null, sheet text,\n" +
            "             rows_in_file integer not null default 0, rows_read integer not null default 0,\n" +
            "             added integer not null default 0, merged integer not null default 0, skipped text,\n" +
            "             state text not null, started_at integer not null, finished_at integer)",
        "create index if not exists imports_list on imports(list_id, started_at)",
    )

    /**
     * Every migration, numbered. A file's version is how many of these it has run.
     * They run in order, so an old file always arrives at the current schema.
     */
    private val MIGRATIONS = listOf(V1, V2)

    /**
     * Brings the file to the current version, inside one transaction.
     */
    fun migrate(sql: Sql) = migrateTo(sql, VERSION)

    /**
     * Takes a target so a file can stop at an earlier version; migrate passes VERSION.
     */
    fun migrateTo(sql: Sql, upTo: Int) {
        // A target of 0 or one above VERSION throws before anything is read.
        require(upTo in 1..VERSION) { "No Solo file version $upTo" }
        val current = version(sql)
        // A file already at or past the target is left untouched, so a newer file is never
        // downgraded.
        if (current >= upTo) return
        sql.tx {
            // Example: a file at version 1 migrated to 2 runs only MIGRATIONS[1]. A new file, read
            // as version 0, runs V1 and then V2.
            for (v in current until upTo) MIGRATIONS[v].forEach { sql.exec(it) }
            // Defaults are seeded only on a new file.
            if (current == 0) {
                // Each row destructures as code, label, category, status, sort, and in_call is
                // always 1.
                DEFAULT_RESULTS.forEach { (code, label, category, status, sort) ->
                    sql.exec(
                        "insert or ignore into result_options " +
                            "(code, label, category, status, in_call, sort) values (?, ?, ?, ?, 1, ?)",
                        code, label, category, status, sort,
                    )
                }
                // A plain insert, but it runs only when current is 0, so each new file gets the
                // template once.
                sql.exec("insert into wa_templates (text, is_default) values (?, 1)", DEFAULT_TEMPLATE)
            }
            // Written after every statement above, as text, for example "2".
            sql.exec("insert or replace into meta (key, value) values ('solo_schema_version', ?)", "$upTo")
        }
    }

    /** The default WhatsApp template seeded into a new file. */
    const val DEFAULT_TEMPLATE =
        "Hai {customer}, saya {agent} yang call tadi. Ni saya share info dan promo terkini {product} macam yang kita bincang tadi ya."

    /**
     * Each entry follows the column order of the insert in migrateTo.
     */
    val DEFAULT_RESULTS: List<List<Any>> = listOf(
        listOf("sale", "Sale (customer bought)", "success", "sale", 5),
        listOf("appointment", "Appointment set", "followup", "appointment", 10),
        listOf("whatsapp", "WhatsApp customer", "followup", "whatsapp", 20),
        listOf("callback", "Call back later", "callback", "callback", 30),
        listOf("not_interested", "Not interested", "dead", "not_interested", 40),
        listOf("retry", "No answer / voicemail", "retry", "retry", 50),
        listOf("has_competitor", "Has competitor", "dead", "has_competitor", 60),
        listOf("bought_elsewhere", "Already bought elsewhere", "dead", "bought_elsewhere", 70),
        listOf("wrong_number", "Wrong number", "dead", "wrong_number", 80),
        listOf("dnc", "Do not call again", "dnc", "dnc", 90),
    )

    /** The file's version, read from meta; 0 when it is missing or unreadable. */
    fun version(sql: Sql): Int = runCatching {
        // A missing row gives null and so 0. A non-numeric value or a query that throws is caught
        // by runCatching and also gives 0.
        sql.one("select value from meta where key = 'solo_schema_version'") { it.string(0) }?.toInt()
    }.getOrNull() ?: 0
}
