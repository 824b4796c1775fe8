/*
 * Turns a login into a started session or an other-account report, checking each entry found on
 * the phone against our identity and discarding empty ones.
 */
package my.com.valvilin.mobile.data

import my.com.valvilin.mobile.local.SoloDb

/**
 * What logging in resolves to. Two real outcomes worth telling apart: we are here, or this phone is
 * holding another account's work.
 */
sealed interface SoloStart {
    data class Started(val answer: SoloAnswer) : SoloStart
    data class OtherAccount(val licenceOnPhone: String) : SoloStart

    companion object {
        /**
         * Search the phone for evidence of another account. Each piece of evidence whose data is
         * empty is removed and not ruled a conflict; the first one that is not empty is.
         */
        suspend fun run(
            whoami: suspend () -> String,
            onPhone: () -> List<String>,
            session: suspend () -> SoloAnswer,
            signOutHere: suspend () -> Unit,
            removeIfEmpty: suspend (String) -> Boolean,
        ): SoloStart {
            val us = whoami()
            var on = onPhone()
            while (true) {
                // When SoloDb.other returns null, session() is called and wrapped as Started;
                // session is never called once a conflict is reported.
                val crumb = SoloDb.other(on, us) ?: return Started(session())
                if (!removeIfEmpty(crumb)) {
                    // Sign out here before reporting the other account.
                    signOutHere()
                    return OtherAccount(crumb)
                }
                // Drops the removed entry so the next pass asks SoloDb.other about only the
                // remaining ones.
                on = on - crumb
            }
        }
    }
}
