package my.com.valvilin.mobile.local

/** An outcome choice as it appears on screen, with whether it is shown. */
data class ResultLabel(val code: String, val label: String, val shown: Boolean)
