package my.com.valvilin.mobile

import my.com.valvilin.mobile.backup.DriveLink

/** Drive auto-backup state: whether it is available, its link state and
 *  whether mobile data may be used. */
data class DriveView(
    val available: Boolean = true,
    val link: DriveLink = DriveLink.OFF,
    val mobileData: Boolean = true,
)
