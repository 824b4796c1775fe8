/*
 * Passes the Long argument of a one-argument callback to SoloCallViewModel.openCustomer.
 */
package my.com.valvilin.mobile

private class SoloCallOpenCustomer(private val vm: SoloCallViewModel) : kotlin.jvm.functions.Function1<kotlin.Long, kotlin.Unit> { override fun invoke(it: kotlin.Long) { vm.openCustomer(it) } }
