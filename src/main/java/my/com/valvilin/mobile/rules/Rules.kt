package my.com.valvilin.mobile.rules

import java.time.Instant
import java.time.OffsetDateTime

/** An ISO offset date-time as an instant; null when absent or unparsable. */
fun dbTime(raw: String?): Instant? =
    raw?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }
