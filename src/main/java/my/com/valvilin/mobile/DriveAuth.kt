/*
 * Obtains and clears access tokens for the Drive drive.file scope through the Play services
 * Identity authorization client. silentToken returns a token only when no consent is needed.
 * Otherwise the caller launches the resolution from authorize and passes the activity result to
 * fromScreen. available lets callers check Play services first.
 */
package my.com.valvilin.mobile

import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.ClearTokenRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.Scope

/**
 * DriveAuth — authorization for the Google Drive drive.file scope through the
 * Identity Authorization API.
 */
object DriveAuth {

    /**
     * Sent as the only requested scope; drive.file limits access to files the app creates or the
     * user opens with it.
     */
    const val DRIVE_FILE = "https://www.googleapis.com/auth/drive.file"

    /** Whether Google Play services is available on this device; false if the
     *  check itself throws. */
    @Suppress("TooGenericExceptionCaught")
    fun available(ctx: Context): Boolean = try {
        // Only SUCCESS counts; any other status, such as missing or outdated services, gives
        // false.
        GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(ctx) == ConnectionResult.SUCCESS
    } catch (e: Throwable) {
        false
    }

    /**
     * A new request is built on every call.
     */
    private fun request(): AuthorizationRequest = AuthorizationRequest.builder()
        .setRequestedScopes(listOf(Scope(DRIVE_FILE)))
        .build()

    /** Authorize drive.file. The result carries either a resolution the UI must
     *  launch (user consent) or a token (already consented). */
    suspend fun authorize(ctx: Context): AuthorizationResult =
        Identity.getAuthorizationClient(ctx).authorize(request()).await()

    /** After launching the consent resolution, read the granted token out of the
     *  activity result; null if reading it fails. */
    @Suppress("TooGenericExceptionCaught")
    fun fromScreen(ctx: Context, data: Intent?): String? = try {
        // Any exception from reading the intent becomes null; a null accessToken is returned as
        // is.
        Identity.getAuthorizationClient(ctx).getAuthorizationResultFromIntent(data).accessToken
    } catch (e: Throwable) {
        null
    }

    /** Token without user interaction — null when it needs the interactive
     *  launch above. */
    suspend fun silentToken(ctx: Context): String? {
        // Each call sends a new authorization request rather than reusing a stored token.
        val result = authorize(ctx)
        // A resolution means the UI must launch; no resolution means the token
        // is there already.
        return if (result.hasResolution()) null else result.accessToken
    }

    /** Clear the given token. Best-effort. */
    @Suppress("TooGenericExceptionCaught")
    suspend fun clear(ctx: Context, token: String) {
        // Failures from building or awaiting the clear are swallowed, so callers learn nothing
        // about the outcome.
        try {
            Identity.getAuthorizationClient(ctx)
                .clearToken(ClearTokenRequest.builder().setToken(token).build()).await()
        } catch (e: Throwable) {
            // best-effort
        }
    }
}
