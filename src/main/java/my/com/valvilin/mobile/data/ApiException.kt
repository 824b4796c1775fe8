/*
 * Failed API call carrying its status and an optional hint, read through two flags.
 */
package my.com.valvilin.mobile.data

/** API error carrying the status and an optional machine `hint` from the error
 * body (e.g. `replaced_by_other_phone`). */
class ApiException(message: String, val status: Int, val hint: String? = null) :
    Exception(message) {
    /**
     * Exact match only; a null hint makes both flags false.
     */
    val isTempPassword: Boolean get() = hint == "temp_password"

    val isReplacedByOtherPhone: Boolean get() = hint == "replaced_by_other_phone"
}
