/*
 * Remove flow state: optional counts, current step, busy flag and an optional error message.
 */
package my.com.valvilin.mobile

import my.com.valvilin.mobile.local.RemoveCounts

data class RemoveState(
    val counts: RemoveCounts? = null,
    val step: RemoveStep = RemoveStep.COUNTS,
    val busy: Boolean = false,
    val error: String? = null,
)
