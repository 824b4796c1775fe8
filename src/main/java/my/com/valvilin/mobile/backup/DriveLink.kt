package my.com.valvilin.mobile.backup

/** Where Drive stands from this device's point of view. */
enum class DriveLink { OFF, ON, PAUSED }
