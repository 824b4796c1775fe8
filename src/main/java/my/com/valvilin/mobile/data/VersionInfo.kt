/*
 * Models the app-version response body. UpdateRule reads available, versionCode and minVersionCode
 * to pick NONE, OPTIONAL or REQUIRED.
 */
package my.com.valvilin.mobile.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty JSON object decodes to an update that is not available.
 */
@Serializable
data class VersionInfo(
    val available: Boolean = false,
    @SerialName("version_code") val versionCode: Int = 0,
    @SerialName("version_name") val versionName: String = "",
    @SerialName("min_version_code") val minVersionCode: Int = 0,
    @SerialName("apk_url") val apkUrl: String? = null,
    val sha256: String? = null,
    val notes: String? = null,
)
