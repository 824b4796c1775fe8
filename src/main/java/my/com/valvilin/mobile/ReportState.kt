/*
 * Report screen state: a required from/to date range, plus optional figures, a loading flag, and
 * saved or error messages.
 */
package my.com.valvilin.mobile

import java.time.LocalDate

import my.com.valvilin.mobile.local.ReportFigures

data class ReportState(
    val from: LocalDate,
    val to: LocalDate,
    val figures: ReportFigures? = null,
    val loading: Boolean = false,
    val saved: String? = null,
    val error: String? = null,
)
