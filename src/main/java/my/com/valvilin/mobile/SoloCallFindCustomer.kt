/*
 * Passes the String argument of a one-argument callback to SoloCallViewModel.findCustomer.
 */
package my.com.valvilin.mobile

private class SoloCallFindCustomer(private val vm: SoloCallViewModel) : kotlin.jvm.functions.Function1<String, kotlin.Unit> { override fun invoke(it: String) { vm.findCustomer(it) } }
