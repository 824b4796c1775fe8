/*
 * Stand-in for Google Play services (stubs/gms): the sign-in service classes DriveAuth calls,
 * called members only. Play services are always there, and the Drive scope is always granted.
 */
package com.google.android.gms.common

import android.content.Context

class GoogleApiAvailability private constructor() {
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    companion object {
        private val instance = GoogleApiAvailability()
        @JvmStatic fun getInstance(): GoogleApiAvailability = instance
    }
}

class ConnectionResult private constructor() {
    companion object {
        const val SUCCESS = 0
    }
}
