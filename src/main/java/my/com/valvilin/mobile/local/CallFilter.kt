/*
 * Holds date bounds and optional result and connected-only criteria for selecting calls.
 */
package my.com.valvilin.mobile.local

import java.time.LocalDate

/**
 * Only from and to must be given; the other criteria have defaults.
 */
data class CallFilter(
    val from: LocalDate,
    val to: LocalDate,
    val result: String? = null,
    val connectedOnly: Boolean = false,
)
