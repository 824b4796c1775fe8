/*
 * Binds AppViewModel.saveCustomerCall to one receiver as a four-argument function over an optional
 * String, a required String, an optional Instant and a FieldInput map keyed by String.
 */
package my.com.valvilin.mobile

import java.time.Instant
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.FunctionReferenceImpl
import my.com.valvilin.mobile.rules.FieldInput

private class AppSaveCustomerCallFunction(
    receiver: Any?,
) : FunctionReferenceImpl(
    4,
    receiver,
    AppViewModel::class.java,
    "saveCustomerCall",
    "saveCustomerCall(Ljava/lang/String;Ljava/lang/String;Ljava/time/Instant;Ljava/util/Map;)V",
    0,
),
    Function4<String?, String, Instant?, Map<String, FieldInput>, Any?> {
    /**
     * Arguments pass through in order, nulls included.
     */
    override fun invoke(
        p1: String?,
        p2: String,
        p3: Instant?,
        p4: Map<String, FieldInput>,
    ) {
        (this.receiver as AppViewModel).saveCustomerCall(p1, p2, p3, p4)
    }
}
