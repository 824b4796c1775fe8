/*
 * The company's settings for the phone: the calling hours ("HH:mm", the end may be "24:00"),
 * whether placed calls are removed from the phone's call log, and the auto-next countdown.
 */
package my.com.valvilin.mobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppSettings(
    @SerialName("call_start") val callStart: String = "00:00",
    @SerialName("call_end") val callEnd: String = "24:00",
    @SerialName("remove_call_log") val removeCallLog: Boolean = false,
    /** Seconds an offered customer waits before the call is placed; 0 = no countdown. */
    @SerialName("auto_next_seconds") val autoNextSeconds: Int = 0,
)
