/*
 * Draws the personal report tab from a ReportState. The two date fields and the Show button all go
 * through onDateAction, Save calls onExport, and each QuickRange label reports its choice through
 * onRangeSelected. Saved and error messages appear only when set. While figures is null, a loading
 * indicator replaces everything below the messages, so the range caption, tiles and footnote
 * appear only once figures arrive. The figures become label and value pairs laid out two per row,
 * with percentages and durations formatted by SoloReports.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.collections.chunked
import my.com.valvilin.mobile.QuickRange
import my.com.valvilin.mobile.ReportState
import my.com.valvilin.mobile.local.SoloReports

/**
 * Day without a leading zero, abbreviated month name and full year; both ends of the range caption
 * use it.
 */
private val DAY = DateTimeFormatter.ofPattern("d MMM yyyy")

// Report screen: date filters, quick ranges, actions, saved and error messages, and the figures grid.
@Composable
internal fun SoloReportScreen(
    state: ReportState,
    onDateAction: (LocalDate, LocalDate) -> Unit,
    onExport: () -> Unit,
    onRangeSelected: (QuickRange) -> Unit,
) {
    TabTitle("My report", "Your own figures on this phone.")
    FilterCard {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each field replaces only its own end and passes the other end through unchanged, so
            // picking a new From keeps the current To.
            DateField("From", state.from, Modifier.weight(1f)) { date -> onDateAction(date, state.to) }
            DateField("To", state.to, Modifier.weight(1f)) { date -> onDateAction(state.from, date) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Show sends the current range unchanged, letting the caller reload figures without
            // any date being edited.
            Button(
                onClick = { onDateAction(state.from, state.to) },
                modifier = Modifier.height(48.dp),
                shape = btn,
            ) { Text("Show") }
            // Save stays disabled while figures is null, so export cannot be triggered before
            // there is anything to save.
            OutlinedButton(
                onClick = onExport,
                modifier = Modifier.height(48.dp),
                enabled = state.figures != null,
                shape = btn,
            ) { Text("Save") }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // One clickable label per QuickRange entry, in declaration order; FlowRow wraps them
            // onto further lines when the width runs out.
            QuickRange.entries.forEach { range ->
                Text(
                    text = range.label,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable { onRangeSelected(range) }
                        .padding(horizontal = 0.dp, vertical = 6.dp),
                    color = Brand.blue,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
    state.saved?.let {
        Text(
            text = it,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Brand.greenSoft)
                .padding(14.dp),
            color = Brand.green,
            style = MaterialTheme.typography.titleSmall,
        )
    }
    state.error?.let {
        Text(
            text = it,
            color = Brand.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // Returning from the composable here skips the caption, tiles and footnote, leaving only the
    // filters and messages above Loading.
    val figures = state.figures ?: run {
        Loading()
        return
    }
    // Equal start and end collapse to a single formatted date instead of repeating it on both
    // sides of "to".
    val range = if (state.from == state.to) {
        state.from.format(DAY)
    } else {
        "${state.from.format(DAY)} to ${state.to.format(DAY)}"
    }
    Text(
        text = range,
        color = Brand.muted,
        style = MaterialTheme.typography.bodySmall,
    )
    // Connected percent divides by dials, while appointment percent divides by connected rather
    // than dials, as the footnote states.
    val tiles = listOf(
        "Dials" to "${figures.dials}",
        "Connected (${SoloReports.pct(figures.connected, figures.dials)})" to "${figures.connected}",
        "Talk time" to SoloReports.hms(figures.talkSeconds),
        "Appointments (${SoloReports.pct(figures.appointments, figures.connected)} of connected)" to
            "${figures.appointments}",
        "Sales" to "${figures.sales}",
        "WhatsApp follow-ups" to "${figures.whatsapp}",
        "Callbacks" to "${figures.callbacks}",
        "Calling time" to SoloReports.hms(figures.callingSeconds),
    )
    // chunked(2) turns the eight tiles into four rows; IntrinsicSize.Min plus fillMaxHeight makes
    // both tiles in a row as tall as the taller one.
    tiles.chunked(2).forEachIndexed { rowIndex, pair ->
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // rowIndex * 2 + cellIndex is the tile's position in the list, so row 1 cell 1 is tile
            // 3 and uses BOXES[3]; modulo 4 makes tiles 4 to 7 reuse the first four entries.
            pair.forEachIndexed { cellIndex, (label, value) ->
                Kpi(label, value, BOXES[(rowIndex * 2 + cellIndex) % 4], Modifier.weight(1f).fillMaxHeight())
            }
        }
    }
    Text(
        text = "Connected % = connected ÷ dials. Appointment % = appointments ÷ connected. " +
            "Sales = customers changed to Sale in this period, from the customer's page or as " +
            "the result of a call. Calling time = from Start calling to Stop, without pauses.",
        color = Brand.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}
