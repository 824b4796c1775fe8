/*
 * Passes the chosen QuickRange from a one-argument callback to SoloRecordsViewModel.quick.
 */
package my.com.valvilin.mobile

private class SoloRecordsQuick(private val vm: SoloRecordsViewModel) : kotlin.jvm.functions.Function1<QuickRange, kotlin.Unit> { override fun invoke(it: QuickRange) { vm.quick(it) } }
