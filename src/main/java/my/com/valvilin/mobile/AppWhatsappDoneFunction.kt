/*
 * Binds a one-argument AppViewModel method to a receiver as a function taking an optional String,
 * which is forwarded unchanged, null included.
 */
package my.com.valvilin.mobile

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

private class AppWhatsappDoneFunction(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    AppViewModel::class.java,
    "whatsappDone",
    "whatsappDone(Ljava/lang/String;)V",
    0,
),
    Function1<String?, Any?> {
    override fun invoke(p1: String?) {
        (this.receiver as AppViewModel).whatsappDone(p1)
    }
}
