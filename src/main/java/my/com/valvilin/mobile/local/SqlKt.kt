/*
 * Adds two helpers over Sql: the first mapped row, and a count read as an Int, zero when empty;
 * each also as a plain function taking the Sql first.
 */
@file:JvmName("SqlKt")

package my.com.valvilin.mobile.local

fun <T> Sql.one(sql: String, vararg args: Any?, map: (Row) -> T): T? = query(sql, *args, map = map).firstOrNull()

fun Sql.count(sql: String, vararg args: Any?): Int = one(sql, *args) { it.long(0) ?: 0L }?.toInt() ?: 0

@JvmName("oneOf")
fun <T> one(sql: Sql, q: String, vararg args: Any?, map: (Row) -> T): T? = sql.one(q, *args, map = map)

@JvmName("countOf")
fun count(sql: Sql, q: String, vararg args: Any?): Int = sql.count(q, *args)
