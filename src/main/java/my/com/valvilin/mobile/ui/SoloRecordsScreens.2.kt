/*
 * Renders one titled group of follow-ups: a header with the item count and an overdue tally, then
 * either a muted "None." line or a card with one tappable row per follow-up. Each row shows the
 * name and phone, a timing line, an optional product and a note clipped to two lines. Tapping a
 * row passes that follow-up's customerId to onOpen.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import my.com.valvilin.mobile.local.FollowUp

/**
 * Shows weekday, day, month and 12-hour time. Used for untimed "Set" rows and for every timed row
 * not due today.
 */
private val DAY_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE d MMM, h:mm a")

/**
 * Time only, because the "Today" prefix already gives the day.
 */
private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm a")

@Composable
private fun FollowGroup(
    title: String,
    items: List<FollowUp>,
    timed: Boolean,
    onOpen: (Long) -> Unit,
) {
    // The overdue count only feeds the red tally, which is hidden when it is zero.
    val overdue = items.count { it.overdue }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "$title (${items.size})", Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
        )
        if (overdue > 0) Text(
            "$overdue overdue", color = Brand.error,
            style = MaterialTheme.typography.labelLarge,
        )
    }
    if (items.isEmpty()) Text(
        "None.", color = Brand.muted2,
        style = MaterialTheme.typography.bodySmall,
    ) else AppCard(Modifier.fillMaxWidth()) {
        items.forEachIndexed { i, f ->
            val open = remember(onOpen, f) { { onOpen(f.customerId) } }
            Column(
                Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(onClick = open)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Name first, phone second; date/time goes on its own line below.
                val who = (f.name ?: "Customer") + " · " + numberText(f.phone, null)
                Text(
                    who,
                    style = MaterialTheme.typography.bodyLarge
                        .copy(fontWeight = FontWeight.SemiBold),
                )
                // whenText is null when f.at is null. listOfNotNull then drops it, so the line
                // shows only the product, or nothing if that is also null.
                val whenText = f.at?.let { instant ->
                    val z = instant.local()
                    // Order matters here. Untimed groups always say "Set" and ignore overdue and
                    // today. Overdue is tested before today, so an item flagged both gets the
                    // overdue wording.
                    when {
                        !timed -> "Set " + z.format(DAY_TIME)
                        f.overdue -> "Overdue · was due " + z.format(DAY_TIME)
                        f.today -> "Today " + z.format(TIME)
                        else -> z.format(DAY_TIME)
                    }
                }
                Text(
                    listOfNotNull(whenText, f.product).joinToString(" · "),
                    color = when {
                        // Same precedence as the wording, but the colour also applies in untimed
                        // groups.
                        f.overdue -> Brand.error
                        f.today -> Brand.blue
                        else -> Brand.muted
                    },
                    fontWeight = if (f.overdue || f.today) FontWeight.SemiBold else null,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Show the note text inline, clipped to two lines; tapping the
                // row still opens the customer.
                f.note
                    ?.let { Text(it, color = Brand.label, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis) }
            }
            // Dividers go only between rows, never after the last one.
            if (i < items.lastIndex) HorizontalDivider(color = Brand.divider)
        }
    }
}
