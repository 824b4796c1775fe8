/*
 * Binds AppViewModel.pause to one receiver as a two-argument function taking a PauseReason and an
 * optional String.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl
import my.com.valvilin.mobile.data.PauseReason

private class AppPauseFunction(
    receiver: Any?,
) : FunctionReferenceImpl(
    2,
    receiver,
    AppViewModel::class.java,
    "pause",
    "pause(Lmy/com/valvilin/mobile/data/PauseReason;Ljava/lang/String;)V",
    0,
),
    Function2<PauseReason, String?, Any?> {
    /**
     * The nullable String is forwarded unchanged alongside the reason.
     */
    override fun invoke(
        p1: PauseReason,
        p2: String?,
    ) {
        (this.receiver as AppViewModel).pause(p1, p2)
    }
}
