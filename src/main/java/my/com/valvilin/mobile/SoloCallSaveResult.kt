/*
 * Wraps SoloCallViewModel.saveResult as a function of five arguments, bound to one view model
 * instance.
 */
package my.com.valvilin.mobile

import java.time.Instant
import kotlin.jvm.functions.Function5
import kotlin.jvm.internal.FunctionReferenceImpl
import my.com.valvilin.mobile.rules.FieldInput

@Suppress("FunctionName")
internal class SoloCallSaveResult(viewModel: Any) :
    FunctionReferenceImpl(5, viewModel, SoloCallViewModel::class.java, "saveResult", "saveResult(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/time/Instant;Ljava/util/Map;)V", 0),
    Function5<String?, String?, String, Instant?, Map<String, FieldInput>, Any?> {
    /**
     * Passes two nullable Strings, a required String, a nullable Instant and a map of FieldInput
     * values in that order; nulls go through as given.
     */
    override fun invoke(p1: String?, p2: String?, p3: String, p4: Instant?, p5: Map<String, FieldInput>) {
        (this.receiver as SoloCallViewModel).saveResult(p1, p2, p3, p4, p5)
    }
}
