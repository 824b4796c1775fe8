/*
 * One list's summary row: customer count, how many were called, how many are left.
 */
package my.com.valvilin.mobile.local

data class SoloList(val id: Long, val name: String, val total: Int, val called: Int, val left: Int)
