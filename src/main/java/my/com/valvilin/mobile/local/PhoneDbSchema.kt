/*
 * Creates and upgrades the local database by running ordered lists of SQL statements, one list per
 * schema version. migrate reads the stored version through version, runs every list from that
 * point up to VERSION inside one sql.tx block, then records VERSION under the schema_version key
 * in meta. TABLES flattens the same lists, so it yields every statement from the baseline onward
 * in run order. Adding a version means appending a list and raising VERSION together.
 */
package my.com.valvilin.mobile.local

/**
 * Holds and migrates the phone's local database. Versioned non-destructive
 * migrations: append a new step, never rewrite old ones. The version is stored in `meta`.
 *
 *  - meta(key PK, value)
 *  - lists(id PK auto, name, source, created_at, updated_at)
 *  - customers(id PK auto, remote_id UNIQUE, list_id, name, phone, phone_last4, product, product_code, order_no, order_date, order_status, chs_status, net_month, other_orders, campaign, status, attempts, next_call_at, callback_at, data, created_at, updated_at)
 *  - field_defs(key PK, label, type, options, required, agent_sees, fills, sort)
 *  - field_values(customer_id, key, value, PRIMARY KEY(customer_id,key))
 *  - result_options(code PK, label, category, status, in_call, sort)
 *  - calls(client_call_id PK, customer_id, remote_lead_id, placed_at, ended_at, talk_seconds, sim_slot, phone_last4, state, result_code, notes, callback_at, saved_at, updated_at, log_removal, log_tries)
 *  - outbox(id PK auto, kind, client_call_id, payload, created_at, saved_at, attempts, next_try_at, state, last_error)
 *  - dnc(phone PK, added_at, note)
 *  - wa_templates(id PK auto, text, is_default)
 */
object PhoneDbSchema {

    /**
     * Must equal the number of lists in MIGRATIONS: migrate reads MIGRATIONS[v] for every v below
     * this value, and this is the number written to meta once they have run.
     */
    const val VERSION = 2

    /**
     * List index v holds the step from version v to v+1, so index 0 is labelled v1 and index 1 is
     * labelled v2. The baseline statements use if not exists, so running them over tables that
     * already exist leaves those tables as they are.
     */
    private val MIGRATIONS: List<List<String>> = listOf(
        // v1 - the baseline.
        listOf(
            "create table if not exists meta (key text primary key, value text)",
            "create table if not exists lists (\n" +
            "             id integer primary key autoincrement, name text not null, source text,\n" +
            "             created_at integer not null, updated_at integer not null)",
            "create table if not exists customers (\n" +
            "             id integer primary key autoincrement, remote_id integer unique, list_id integer references lists(id),\n" +
            "             name text, phone text, phone_last4 text, product text, product_code text, order_no text, order_date text,\n" +
            "             order_status text, chs_status text, net_month integer, other_orders text, campaign text,\n" +
            "             status text, attempts integer not null default 0, next_call_at integer, callback_at integer,\n" +
            "             data text, created_at integer not null, updated_at integer not null)",
            "create index if not exists customers_list on customers(list_id, status)",
            "create table if not exists field_defs (\n" +
            "             key text primary key, label text not null, type text not null default 'text', options text,\n" +
            "             required integer not null default 0, agent_sees integer not null default 1, fills integer not null default 0,\n" +
            "             sort integer not null default 0)",
            "create table if not exists field_values (\n" +
            "             customer_id integer not null references customers(id) on delete cascade, key text not null, value text,\n" +
            "             primary key (customer_id, key))",
            "create table if not exists result_options (\n" +
            "             code text primary key, label text not null, category text, status text,\n" +
            "             in_call integer not null default 1, sort integer not null default 0)",
            "create table if not exists calls (\n" +
            "             client_call_id text primary key, customer_id integer references customers(id), remote_lead_id integer,\n" +
            "             placed_at integer not null, ended_at integer, talk_seconds integer, sim_slot integer, phone_last4 text,\n" +
            "             state text not null, result_code text, notes text, callback_at integer, saved_at integer,\n" +
            "             updated_at integer not null)",
            "create index if not exists calls_state on calls(state, placed_at)",
            "create table if not exists outbox (\n" +
            "             id integer primary key autoincrement, kind text not null, client_call_id text not null, payload text not null,\n" +
            "             created_at integer not null, saved_at integer, attempts integer not null default 0, next_try_at integer not null,\n" +
            "             state text not null default 'pending', last_error text)",
            "create index if not exists outbox_due on outbox(state, next_try_at, id)",
            "create table if not exists dnc (phone text primary key, added_at integer not null, note text)",
            "create table if not exists wa_templates (\n" +
            "             id integer primary key autoincrement, text text not null, is_default integer not null default 0)"
        ),
        // v2 - call log removal state and its tries.
        listOf(
            "alter table calls add column log_removal text",
            "alter table calls add column log_tries integer not null default 0"
        )
    )

    /** Every statement, in order, across all versions. */
    internal val TABLES: List<String>
        get() = MIGRATIONS.flatten()

    /** The applied schema version, or 0 if it cannot be read (e.g. a brand new database with no `meta`). */
    fun version(sql: Sql): Int =
        runCatching {
            // A null result and any thrown error both end as 0, which makes migrate start from the
            // baseline. A thrown error can be a missing meta table or a stored value that toInt
            // cannot parse.
            sql.one("select value from meta where key = 'schema_version'") { it.string(0) }?.toInt()
        }.getOrNull() ?: 0

    /** Apply every missing migration, bumping the stored version. Safe to call on open. */
    fun migrate(sql: Sql) {
        // For a database at version 1 this is 1, so only the v2 column additions will run; for a
        // new database it is 0 and both lists run.
        val from = version(sql)
        // Returns without touching the database when it is already current, and also when the
        // stored number is higher than VERSION.
        if (from >= VERSION) return
        sql.tx {
            // from until VERSION excludes VERSION, so with from = 0 and VERSION = 2 the loop runs
            // indexes 0 and 1, each list's statements in order.
            for (v in from until VERSION) MIGRATIONS[v].forEach { sql.exec(it) }
            // The version is written after the statements, in the same tx block; insert or replace
            // overwrites the existing schema_version row instead of adding a second one.
            sql.exec("insert or replace into meta (key, value) values ('schema_version', ?)", VERSION.toString())
        }
    }
}
