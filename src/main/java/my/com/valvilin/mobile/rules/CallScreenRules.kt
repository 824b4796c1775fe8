package my.com.valvilin.mobile.rules

import my.com.valvilin.mobile.data.AccountMode
import my.com.valvilin.mobile.local.SendFailure

/**
 * The conditions the call screen checks, one per function.
 */
object CallScreenRules {
    /**
     * Whether the screen is still the current one: not closed, the account is in the screen's
     * mode, and in solo mode the run is still ours.
     */
    fun current(solo: Boolean, closed: Boolean, mode: AccountMode, myRun: Int, run: Int): Boolean =
        !closed && mode == (if (solo) AccountMode.SOLO else AccountMode.TEAM) && (!solo || myRun == run)

    /**
     * A failed send is kept for later only in team mode, and only when the failure says to try later.
     */
    fun queueForLater(solo: Boolean, failure: SendFailure): Boolean = !solo && failure == SendFailure.TRY_LATER

    /** Treated as no signal exactly when the send is kept for later. */
    fun noSignal(solo: Boolean, failure: SendFailure): Boolean = queueForLater(solo, failure)

    /**
     * Whether the current screen may place a call. In solo mode the screen must also be shown
     * and in front.
     */
    fun mayDial(
        solo: Boolean,
        current: Boolean,
        shown: Boolean,
        inFront: Boolean,
        away: Boolean,
        searchOpen: Boolean,
    ): Boolean = current && !away && !searchOpen && (!solo || (shown && inFront))

    /** Team mode only. */
    fun opensWhatsAppWhenSent(solo: Boolean, current: Boolean): Boolean = !solo && current

    /** A problem is taken only by the current screen. */
    fun takesProblem(current: Boolean): Boolean = current
}
