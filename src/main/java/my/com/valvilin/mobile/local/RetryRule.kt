/*
 * Sorts a sync exception into a SendFailure, deciding by exception type first and then, for an
 * ApiException, by its HTTP status; any other throwable gives TRY_LATER.
 */
package my.com.valvilin.mobile.local

import my.com.valvilin.mobile.data.ApiException
import my.com.valvilin.mobile.data.NetworkException
import my.com.valvilin.mobile.data.NotSignedInException

/**
 * How a sync failure is read:
 *  - network / 5xx / 408 / 429 / unknown → TRY_LATER
 *  - not signed in / 401 / 403            → SIGNED_OUT
 *  - any other 4xx (e.g. 422)             → NEEDS_ATTENTION
 */
object RetryRule {
    fun of(e: Throwable): SendFailure = when (e) {
        is NetworkException -> SendFailure.TRY_LATER
        is NotSignedInException -> SendFailure.SIGNED_OUT
        is ApiException -> when {
            // So a 503 or 429 is retried later, while a 422 reaches the else branch.
            e.status >= 500 || e.status == 408 || e.status == 429 -> SendFailure.TRY_LATER
            e.status == 401 || e.status == 403 -> SendFailure.SIGNED_OUT
            else -> SendFailure.NEEDS_ATTENTION
        }
        else -> SendFailure.TRY_LATER
    }
}
