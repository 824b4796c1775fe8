/*
 * Stand-in for Google Play services (stubs/gms): the Identity authorization API as DriveAuth calls
 * it. Every request is granted at once with this install's access token (made on first grant and
 * kept in the app's private settings); clearToken forgets it, so the next grant makes a new one.
 */
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import java.util.UUID

object Identity {
    @JvmStatic fun getAuthorizationClient(context: Context): AuthorizationClient = AuthorizationClient(context.applicationContext)
}

class AuthorizationRequest private constructor(val requestedScopes: List<Scope>) {
    class Builder {
        private var scopes: List<Scope> = emptyList()
        fun setRequestedScopes(scopes: List<Scope>): Builder = apply { this.scopes = scopes }
        fun build(): AuthorizationRequest = AuthorizationRequest(scopes)
    }

    companion object {
        @JvmStatic fun builder(): Builder = Builder()
    }
}

class AuthorizationResult(val accessToken: String?, val grantedScopes: List<String>, val pendingIntent: PendingIntent? = null) {
    fun hasResolution(): Boolean = pendingIntent != null
}

class ClearTokenRequest private constructor(val token: String) {
    class Builder {
        private var token = ""
        fun setToken(token: String): Builder = apply { this.token = token }
        fun build(): ClearTokenRequest = ClearTokenRequest(token)
    }

    companion object {
        @JvmStatic fun builder(): Builder = Builder()
    }
}

class AuthorizationClient internal constructor(private val context: Context) {
    private val prefs get() = context.getSharedPreferences("gms-stand-in", Context.MODE_PRIVATE)

    private fun grant(scopes: List<String>): AuthorizationResult {
        val token = prefs.getString("token", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
        return AuthorizationResult(token, scopes)
    }

    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> =
        Task.done(grant(request.requestedScopes.map { it.scopeUri }))

    /** No consent screen is ever shown, so this only hands back the same grant. */
    fun getAuthorizationResultFromIntent(data: Intent?): AuthorizationResult =
        grant(emptyList())

    fun clearToken(request: ClearTokenRequest): Task<Void?> {
        if (prefs.getString("token", null) == request.token) prefs.edit().remove("token").apply()
        return Task.done(null)
    }
}
