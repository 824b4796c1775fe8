/*
 * Defines what the setup code may do to the local database: run a block as one transaction, run
 * statements, map query rows, and close.
 */
package my.com.valvilin.mobile.local

/**
 * The only part of the local database the screens see: what can be asked of it, and what can be done to it.
 */
interface Sql {
    /** Runs the block as one transaction and returns what it returns. */
    fun <T> tx(block: () -> T): T

    /**
     * Runs a statement with positional arguments and returns no result.
     */
    fun exec(sql: String, vararg args: Any?)

    /** Runs a query and maps each row it returns. */
    fun <T> query(sql: String, vararg args: Any?, map: (Row) -> T): List<T>

    /** Closes the database; does nothing by default. */
    fun close() {}
}

/*
 * Adds two helpers over Sql: the first mapped row, and a count read as an Int, zero when empty;
 * each also as a plain function taking the Sql first.
 */
fun <T> Sql.one(sql: String, vararg args: Any?, map: (Row) -> T): T? = query(sql, *args, map = map).firstOrNull()

fun Sql.count(sql: String, vararg args: Any?): Int = one(sql, *args) { it.long(0) ?: 0L }?.toInt() ?: 0

@JvmName("oneOf")
fun <T> one(sql: Sql, q: String, vararg args: Any?, map: (Row) -> T): T? = sql.one(q, *args, map = map)

@JvmName("countOf")
fun count(sql: Sql, q: String, vararg args: Any?): Int = sql.count(q, *args)
