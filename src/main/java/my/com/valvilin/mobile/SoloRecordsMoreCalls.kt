/*
 * Wraps SoloRecordsViewModel.moreCalls as a no-argument callback that forwards each invocation.
 */
package my.com.valvilin.mobile

private class SoloRecordsMoreCalls(private val vm: SoloRecordsViewModel) : kotlin.jvm.functions.Function0<kotlin.Unit> { override fun invoke() { vm.moreCalls() } }
