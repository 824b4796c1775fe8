/*
 * Binds AppViewModel.setNewPassword to one receiver as a function of three non-null Strings.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

private class AppSetNewPasswordFunction(
    receiver: Any?,
) : FunctionReferenceImpl(
    3,
    receiver,
    AppViewModel::class.java,
    "setNewPassword",
    "setNewPassword(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
    0,
),
    Function3<String, String, String, Any?> {
    /**
     * The three values reach setNewPassword in the order given; a receiver that is not an
     * AppViewModel throws ClassCastException.
     */
    override fun invoke(
        p1: String,
        p2: String,
        p3: String,
    ) {
        (this.receiver as AppViewModel).setNewPassword(p1, p2, p3)
    }
}
