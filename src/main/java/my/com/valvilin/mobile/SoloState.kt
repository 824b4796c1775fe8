package my.com.valvilin.mobile

import my.com.valvilin.mobile.data.LicenceState
import my.com.valvilin.mobile.local.RemoveCounts

/**
 * All the states the user can be in.
 */
sealed interface SoloState {
    /** Still loading. */
    data object Loading : SoloState

    /** You're in. [licence] is the current licence state. */
    data class Home(
        val name: String,
        val signIn: String,
        val lastOkMs: Long,
        val licence: LicenceState,
        val checking: Boolean = false,
        val message: String? = null,
        /** Is the file ready? */
        val fileReady: Boolean = false,
        /** Why the file couldn't load, or `null`. */
        val fileProblem: String? = null,
        /** Is a restore under way? */
        val restoring: Boolean = false,
    ) : SoloState

    /** Log in. */
    data class SignIn(
        val signIn: String = "",
        val busy: Boolean = false,
        val error: String? = null,
    ) : SoloState

    /** A password still has to be set. */
    data class SetPassword(
        val signIn: String,
        val busy: Boolean = false,
        val error: String? = null,
    ) : SoloState

    /** The licence is turned off; [message] says why. */
    data class TurnedOff(
        val message: String,
        /** Is it checking again? */
        val checking: Boolean = false,
    ) : SoloState

    /**
     * You logged in with a *different* licence than before.
     *
     * [counts] is null until the numbers are known.
     */
    data class OtherAccount(
        val licenceId: String,
        val signIn: String,
        val counts: RemoveCounts? = null,
    ) : SoloState
}
