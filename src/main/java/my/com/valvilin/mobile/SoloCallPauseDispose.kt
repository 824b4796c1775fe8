/*
 * Result for a Compose resume/pause lifecycle effect, run on pause or disposal, holding that
 * effect's scope.
 */
package my.com.valvilin.mobile

private class SoloCallPauseDispose(private val scope: androidx.lifecycle.compose.LifecycleResumePauseEffectScope) : androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        val owner = scope
    }
}
