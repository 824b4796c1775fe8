/*
 * Wraps SoloViewModel.checkAgain as a no-argument callback that forwards each invocation.
 */
package my.com.valvilin.mobile

private class SoloCheckAgain(private val vm: SoloViewModel) : kotlin.jvm.functions.Function0<kotlin.Unit> { override fun invoke() { vm.checkAgain() } }
