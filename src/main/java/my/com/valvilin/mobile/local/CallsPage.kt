/*
 * Bundles one list of calls with an Int total as a single value.
 */
package my.com.valvilin.mobile.local

data class CallsPage(val calls: List<MyCall>, val total: Int)
