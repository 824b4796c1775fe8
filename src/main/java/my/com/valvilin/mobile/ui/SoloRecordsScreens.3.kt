/*
 * Shows the user's own calls, with a filter card at the top and the matching calls below. The
 * filter fields are edited as local drafts and go to the caller only through onShow. The list
 * reads s.calls, s.total and s.loading to show loading, empty or a row list. A "Show more" button
 * appears while fewer calls are loaded than s.total and asks for more through onMore.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import my.com.valvilin.mobile.CallsState
import my.com.valvilin.mobile.local.CallFilter

/** Card holding the filter controls in a padded, evenly spaced column. */
@Composable
private fun FilterCard(content: @Composable ColumnScope.() -> Unit) {
    AppCard {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { content() }
    }
}

/** Background and text colour of the badge for a call result. */
private fun badge(status: String?): Pair<Color, Color> = when (status) {
    "appointment" -> Color(0xFFDCF7E6) to Color(0xFF15803D)
    "callback" -> Color(0xFFFEF3C7) to Color(0xFFB45309)
    "not_interested" -> Color(0xFFFEE2E2) to Color(0xFFB91C1C)
    "dnc" -> Color(0xFFFEE2E2) to Color(0xFFB91C1C)
    "whatsapp" -> Color(0xFFDCF7E6) to Color(0xFF15803D)
    "sale" -> Color(0xFFDCF7E6) to Color(0xFF15803D)
    else -> Color(0xFFE3ECFF) to Color(0xFF2547A8)
}

@Composable
fun SoloCallsScreen(
    s: CallsState, onShow: (CallFilter) -> Unit, onMore: () -> Unit, onOpen: (Long) -> Unit,
) {
    Page { TabTitle("My calls", "Your own calls on this phone.")
        // Drafts are keyed on s.filter, so when a new filter comes back in the state, any unsent
        // edits are dropped and the fields reset to the applied values.
        var from by remember(s.filter) { mutableStateOf(s.filter.from) }
        var to by remember(s.filter) { mutableStateOf(s.filter.to) }
        var result by remember(s.filter) { mutableStateOf(s.filter.result) }
        var connectedOnly by remember(s.filter) { mutableStateOf(s.filter.connectedOnly) }
        FilterCard {
            DateRangeRow(from = from, to = to, onFrom = { from = it }, onTo = { to = it })
            GoldDropdown("Result", result, CallResults) { result = it }
            ConnectedTabs(connectedOnly) { connectedOnly = it }
            // Editing a field never triggers a query; the four drafts become a CallFilter only
            // when Show is pressed.
            Button(onClick = { onShow(CallFilter(from, to, result, connectedOnly)) },
                modifier = Modifier.fillMaxWidth().height(48.dp), shape = btn) { Text("Show", fontWeight = FontWeight.SemiBold) }
        }
        val calls = s.calls
        // Null means the calls are not loaded yet, which is shown differently from an empty
        // result.
        when { calls == null -> Loading()
            calls.isEmpty() -> Text("No calls for these filters.", color = Brand.muted)
            else -> {
                // The count is s.total, the full match count, not how many rows are loaded.
                Text(if (s.total == 1) "1 call" else "${s.total} calls", color = Brand.muted, style = MaterialTheme.typography.bodySmall)
                // When from and to are the same, every row is from one day, so rows leave the date
                // out.
                val showDate = s.filter.from != s.filter.to
                AppCard(Modifier.fillMaxWidth()) {
                    // Dividers go only between rows: three calls get dividers after index 0 and 1.
                    calls.forEachIndexed { i, c -> CallRow(c, showDate, onOpen); if (i < calls.lastIndex) HorizontalDivider(color = Brand.divider) }
                }
                // With 20 of 45 calls loaded the button shows; it is disabled while loading, so a
                // repeat tap cannot call onMore again.
                if (calls.size < s.total) OutlinedButton(onClick = onMore, modifier = Modifier.fillMaxWidth().height(48.dp), enabled = !s.loading, shape = btn) {
                    Text(if (s.loading) "Loading…" else "Show more")
                }
            } }
    }
}
