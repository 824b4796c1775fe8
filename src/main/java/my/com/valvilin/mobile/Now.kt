package my.com.valvilin.mobile

/** Present time in Unix milliseconds. */
internal val now: () -> Long = System::currentTimeMillis
