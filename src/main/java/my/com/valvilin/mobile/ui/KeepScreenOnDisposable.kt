/*
 * Turns the host View's keep-screen-on flag off when the Compose effect that returned this result
 * leaves composition.
 */
package my.com.valvilin.mobile.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** DisposableEffectResult for the running import screen: turns "keep screen on" off again on the
 *  host View when the effect leaves composition. */
class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    /**
     * Only clears the flag; nothing here ever sets it to true.
     */
    override fun dispose() { view.keepScreenOn = false }
}
