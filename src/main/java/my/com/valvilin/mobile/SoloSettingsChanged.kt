/*
 * Wraps SoloCallViewModel.settingsChanged as a no-argument callback that forwards each invocation.
 */
package my.com.valvilin.mobile

private class SoloSettingsChanged(private val vm: SoloCallViewModel) : kotlin.jvm.functions.Function0<kotlin.Unit> { override fun invoke() { vm.settingsChanged() } }
