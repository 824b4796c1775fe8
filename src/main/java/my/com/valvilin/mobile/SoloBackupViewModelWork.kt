package my.com.valvilin.mobile

import kotlinx.coroutines.CoroutineScope

/** Runs the work block in the given scope. */
private suspend fun <T> CoroutineScope.workBlock(
    block: suspend () -> T,
): T = block()
