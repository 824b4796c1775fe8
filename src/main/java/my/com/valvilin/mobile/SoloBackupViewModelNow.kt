package my.com.valvilin.mobile

/** The clock for the backup metadata; the real system clock. */
internal val nowMillis: () -> Long = System::currentTimeMillis
