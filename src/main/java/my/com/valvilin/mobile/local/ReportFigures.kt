package my.com.valvilin.mobile.local

/**
 * Raw figures for a report: row counts, durations in seconds, and none of the ratios or
 * percentages.
 */
data class ReportFigures(
    val dials: Int = 0,
    val connected: Int = 0,
    val talkSeconds: Long = 0L,
    val appointments: Int = 0,
    val sales: Int = 0,
    val whatsapp: Int = 0,
    val callbacks: Int = 0,
    val callingSeconds: Long = 0L,
    val notInterested: Int = 0,
    val boughtElsewhere: Int = 0,
    val noAnswer: Int = 0,
    val wrongNumber: Int = 0,
    val hasCompetitor: Int = 0,
    val dnc: Int = 0,
)
