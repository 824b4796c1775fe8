/* Stand-in for Google Play services (stubs/gms): an OAuth scope. */
package com.google.android.gms.common.api

data class Scope(val scopeUri: String)
