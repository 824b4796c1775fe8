/*
 * Groups four counts: customers, calls, DNC numbers and templates.
 */
package my.com.valvilin.mobile.local

data class ExportCounts(val customers: Int, val calls: Int, val dnc: Int, val templates: Int)
