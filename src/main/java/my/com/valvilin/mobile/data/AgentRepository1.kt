package my.com.valvilin.mobile.data

// Default clock: current wall-clock time in milliseconds.
internal val systemClock: () -> Long = System::currentTimeMillis
