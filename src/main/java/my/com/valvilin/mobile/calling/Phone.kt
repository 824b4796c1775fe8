package my.com.valvilin.mobile.calling

import android.content.Context
import android.content.pm.PackageManager

/** Whether this context holds [permission]. */
internal fun Context.has(permission: String) =
    checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
