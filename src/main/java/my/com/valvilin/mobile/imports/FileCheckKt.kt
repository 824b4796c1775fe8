package my.com.valvilin.mobile.imports

import java.io.Closeable

/** Closes this, returning any failure instead of throwing it. */
fun Closeable.closeQuietly(): Result<Unit> = runCatching { close() }
