/*
 * Wraps SoloCallViewModel.saveCustomerCall as a function of four arguments, bound to one view
 * model instance.
 */
package my.com.valvilin.mobile

import java.time.Instant
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.FunctionReferenceImpl
import my.com.valvilin.mobile.rules.FieldInput

@Suppress("FunctionName")
internal class SoloCallSaveCustomerCall(viewModel: Any) :
    FunctionReferenceImpl(4, viewModel, SoloCallViewModel::class.java, "saveCustomerCall", "saveCustomerCall(Ljava/lang/String;Ljava/lang/String;Ljava/time/Instant;Ljava/util/Map;)V", 0),
    Function4<String?, String, Instant?, Map<String, FieldInput>, Any?> {
    /**
     * Passes a nullable String, a String, a nullable Instant and a map of FieldInput values, in
     * that order; nulls go through unchanged.
     */
    override fun invoke(p1: String?, p2: String, p3: Instant?, p4: Map<String, FieldInput>) {
        (this.receiver as SoloCallViewModel).saveCustomerCall(p1, p2, p3, p4)
    }
}
