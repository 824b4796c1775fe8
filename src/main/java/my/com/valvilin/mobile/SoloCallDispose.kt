/*
 * Disposal result for a Compose DisposableEffect that calls setShown(false) when the effect leaves
 * composition.
 */
package my.com.valvilin.mobile

private class SoloCallDispose(private val vm: SoloCallViewModel) : androidx.compose.runtime.DisposableEffectResult { override fun dispose() { vm.setShown(false) } }
