/*
 * Renders the follow-ups tab: a title, an optional saved-message banner, then a spinner, an empty
 * card or up to three grouped lists of customers. The caller passes null FollowUps while loading,
 * which keeps the screen on the spinner. Once data arrives, groups render in a fixed order of
 * callbacks, appointments, then WhatsApp. Each card reports its customerId through onOpen, so
 * navigation stays with the caller. Due times arrive as epoch milliseconds and are shown in the
 * device's time zone.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import my.com.valvilin.mobile.local.FollowUp
import my.com.valvilin.mobile.local.FollowUps

/**
 * DateTimeFormatter instances are immutable and thread-safe, so one shared instance serves every
 * recomposition; the "d" pattern prints the day without a leading zero.
 */
private val DAY = DateTimeFormatter.ofPattern("d MMM yyyy")
private val DAY_TIME = DateTimeFormatter.ofPattern("EEE d MMM, h:mm a")
private val TIME = DateTimeFormatter.ofPattern("h:mm a")
private val BOXES = listOf(
    Color(0xFFFB9A3C) to Color(0xFFF97316), Color(0xFF3B82F6) to Color(0xFF2563EB),
    Color(0xFF2DD4A0) to Color(0xFF10B981), Color(0xFFB05CF6) to Color(0xFF9333EA),
)

/**
 * Reads the Long as epoch milliseconds and converts it to the device's current default zone, so
 * the same timestamp can fall on a different calendar day on devices set to different zones.
 */
private fun Long.local(): ZonedDateTime = Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault())

@Composable
private fun TabTitle(title: String, line: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        Text(line, style = MaterialTheme.typography.bodyMedium, color = Brand.muted)
    }
}

@Composable
private fun Loading() {
    Box(Modifier.fillMaxWidth().padding(24.dp)) { CircularProgressIndicator(Modifier.align(Alignment.Center)) }
}

@Composable
fun SoloFollowUpsScreen(f: FollowUps?, saved: String?, onOpen: (Long) -> Unit) {
    Page {
        TabTitle("Follow-ups", "Customers waiting for you. Tap one to call or update.")
        // The banner shows only when saved is non-null; an empty string still draws a padded green
        // strip.
        saved?.let {
            Text(
                it,
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Brand.greenSoft)
                    .padding(14.dp), color = Brand.green, style = MaterialTheme.typography.titleSmall,
            )
        }
        when {
            f == null -> Loading()
            // A zero total shows the empty card and skips all groups, even if one of the group
            // lists is non-empty.
            f.total == 0 -> AppCard(Modifier.fillMaxWidth()) {
                Text(
                    "Nothing pending right now.", fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
            }

            else -> {
                // Only callbacks get urgent = true, which switches their chip to the green DUE
                // style; the other two groups get the gold SCHEDULED style.
                FollowGroup("Callbacks", f.callbacks, true, onOpen)
                FollowGroup("Appointments", f.appointments, false, onOpen)
                FollowGroup("WhatsApp", f.whatsapp, false, onOpen)
            }
        }
    }
}

@Composable
private fun FollowGroup(title: String, rows: List<FollowUp>?, urgent: Boolean, onOpen: (Long) -> Unit) {
    // A null or empty group returns before drawing its heading, so no header appears without rows
    // beneath it.
    if (rows.isNullOrEmpty()) return
    Text(
        title.uppercase(), style = MaterialTheme.typography.labelSmall, color = Brand.muted,
        letterSpacing = 0.6.sp, fontWeight = FontWeight.Bold,
    )
    rows.forEach { r ->
        AppCard(Modifier.fillMaxWidth().clickable { onOpen(r.customerId) }) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        r.name, Modifier.weight(1f), fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Light-tinted chip surface with the strong colour as the text.
                    val chip = if (urgent) Brand.greenSoft to Brand.green else Brand.goldSoft to Brand.gold
                    val chipText = if (urgent) "DUE" else "SCHEDULED"
                    Text(
                        chipText,
                        Modifier.clip(CircleShape).background(chip.first).padding(horizontal = 9.dp, vertical = 4.dp),
                        color = chip.second, fontSize = 10.sp, fontFamily = FontFamily.Monospace,
                        letterSpacing = 0.6.sp, fontWeight = FontWeight.Bold,
                    )
                }
                // The policy line appears only when policyNo is non-null.
                r.policyNo?.let { Meta("Policy No") { MonoText(it) } }
                // DAY has no time part, so two follow-ups due on the same local day show the same
                // text.
                Text("Due: ${r.dueDate.local().format(DAY)}", style = MaterialTheme.typography.bodySmall)
                // Blank remarks, including whitespace-only ones, are hidden rather than drawn as
                // an empty line.
                if (r.lastRemark.isNotBlank()) {
                    Text(r.lastRemark, color = Brand.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
