/*
 * Binds AppViewModel.saveResult to one receiver as a five-argument function over two optional
 * Strings, a required String, an optional Instant and a map of FieldInput keyed by String.
 */
package my.com.valvilin.mobile

import java.time.Instant
import kotlin.jvm.functions.Function5
import kotlin.jvm.internal.FunctionReferenceImpl
import my.com.valvilin.mobile.rules.FieldInput

private class AppSaveResultFunction(
    receiver: Any?,
) : FunctionReferenceImpl(
    5,
    receiver,
    AppViewModel::class.java,
    "saveResult",
    "saveResult(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/time/Instant;Ljava/util/Map;)V",
    0,
),
    Function5<String?, String?, String, Instant?, Map<String, FieldInput>, Any?> {
    /**
     * All five values pass through in the same order, nulls included.
     */
    override fun invoke(
        p1: String?,
        p2: String?,
        p3: String,
        p4: Instant?,
        p5: Map<String, FieldInput>,
    ) {
        (this.receiver as AppViewModel).saveResult(p1, p2, p3, p4, p5)
    }
}
