/*
 * Passes the Long argument of a one-argument callback straight to SoloListsViewModel.openCustomer.
 */
package my.com.valvilin.mobile

private class SoloListOpenCustomer(private val vm: SoloListsViewModel) : kotlin.jvm.functions.Function1<kotlin.Long, kotlin.Unit> { override fun invoke(it: kotlin.Long) { vm.openCustomer(it) } }
