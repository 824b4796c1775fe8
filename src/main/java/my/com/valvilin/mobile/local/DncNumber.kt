/*
 * A phone entry whose toString shows only the last four characters.
 */
package my.com.valvilin.mobile.local

data class DncNumber(val phone: String, val addedAt: Long, val note: String?) {
    override fun toString() = "DncNumber(${phone.takeLast(4)})"
}
