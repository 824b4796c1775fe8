/*
 * Renders the Solo records tabs: follow-ups, my calls and my report. The follow-ups tab shows a
 * title, an optional saved-message banner, then a spinner, an empty card or up to three grouped
 * lists of customers; the caller passes null FollowUps while loading. The calls tab has a filter
 * card whose fields are edited as local drafts and go to the caller only through onShow, then the
 * matching calls, with "Show more" while fewer calls are loaded than the total. The report tab
 * shows date filters, quick ranges, Save, messages and the figures as gradient tiles. Rows report
 * their customerId through onOpen, so navigation stays with the caller. Times arrive as epoch
 * milliseconds and are shown in the device's time zone.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import my.com.valvilin.mobile.CallsState
import my.com.valvilin.mobile.QuickRange
import my.com.valvilin.mobile.ReportState
import my.com.valvilin.mobile.local.CallFilter
import my.com.valvilin.mobile.local.FollowUp
import my.com.valvilin.mobile.local.FollowUps
import my.com.valvilin.mobile.local.MyCall
import my.com.valvilin.mobile.local.SoloReports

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
                    "Nothing pending right now.", Modifier.padding(16.dp), fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
            }

            else -> {
                // Callbacks and appointments are timed, so they read overdue, today or their date;
                // WhatsApp follow-ups read "Set" with the day they were set.
                FollowGroup("Callbacks", f.callbacks, true, onOpen)
                FollowGroup("Appointments", f.appointments, true, onOpen)
                FollowGroup("WhatsApp", f.whatsapp, false, onOpen)
            }
        }
    }
}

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
        val from = remember(s.filter) { mutableStateOf(s.filter.from) }
        val to = remember(s.filter) { mutableStateOf(s.filter.to) }
        val result = remember(s.filter) { mutableStateOf(s.filter.result) }
        val connectedOnly = remember(s.filter) { mutableStateOf(s.filter.connectedOnly) }
        // Editing a field never triggers a query; the four drafts become a CallFilter only when
        // Apply is pressed.
        FilterCard { SoloCallsFilterContent(s, from, to, result, connectedOnly, onShow) }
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

// Content of the filter card on the solo calls screen: date range, result picker,
// "connected calls only" toggle and the apply button.
@Composable
private fun ColumnScope.SoloCallsFilterContent(
    state: CallsState,
    fromDate: MutableState<LocalDate>,
    toDate: MutableState<LocalDate>,
    selectedResult: MutableState<String?>,
    connectedOnly: MutableState<Boolean>,
    onApply: (CallFilter) -> Unit,
) {
    // Both date fields get weight 1f, so they split the row's width equally, with a 12 dp gap
    // between them.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        DateField("From", fromDate.value, Modifier.weight(1f)) { fromDate.value = it }
        DateField("To", toDate.value, Modifier.weight(1f)) { toDate.value = it }
    }

    // The options come from state.results, and picking one only replaces selectedResult.
    ResultPicker(state.results, selectedResult.value) { selectedResult.value = it }

    // The whole row is clickable, so tapping the label also toggles the flag. The clip keeps the
    // press ripple inside the rounded corners.
    Row(
        modifier =
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable { connectedOnly.value = !connectedOnly.value },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box sets the new value it is given, while the row's click inverts the current one,
        // so both paths stay in step.
        Checkbox(checked = connectedOnly.value, onCheckedChange = { connectedOnly.value = it })
        Text("Connected calls only")
    }

    // Arguments are passed by position in the order from, to, result, connected-only.
    Button(
        onClick = {
            onApply(
                CallFilter(
                    fromDate.value,
                    toDate.value,
                    selectedResult.value,
                    connectedOnly.value,
                ),
            )
        },
        modifier = Modifier.height(48.dp),
        shape = btn,
    ) {
        Text("Apply")
    }
}

/** A picker that shows its options in a drop-down menu anchored to the field, led by an entry that clears the choice. */
@Composable
private fun ResultPicker(
    choices: List<Pair<String, String>>,
    chosen: String?,
    onPick: (String?) -> Unit,
) {
    // Remembered across recompositions and starts closed; a tap on the field opens it, and
    // dismissal or any pick closes it.
    val open = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Result", color = Brand.label, style = MaterialTheme.typography.labelMedium)
        Box {
            val shape = RoundedCornerShape(12.dp)
            // Matches the chosen key against each pair's first element and shows that pair's
            // label; for choices [("w","Won")], "w" shows "Won", while null or an unlisted key
            // shows "All results".
            val caption = choices.firstOrNull { it.first == chosen }?.second ?: "All results"
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .border(1.dp, Brand.inputBorder, shape)
                    .background(Brand.card)
                    .clickable { open.value = true }
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight gives the caption all remaining width, which pushes the arrow to the
                // right edge.
                Text(caption, modifier = Modifier.weight(1f), color = Brand.navy)
                Text("▾", color = Brand.muted)
            }
            // Placed inside the Box so the menu anchors to the field.
            DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
                // Reports null so the caller clears its filter.
                DropdownMenuItem(text = { Text("All results") }, onClick = {
                    open.value = false
                    onPick(null)
                })
                // Items keep the list's order, and each reports its key rather than its label.
                choices.forEach { (key, label) ->
                    DropdownMenuItem(text = { Text(label) }, onClick = {
                        open.value = false
                        onPick(key)
                    })
                }
            }
        }
    }
}

// Report screen: date filters, quick ranges, actions, saved and error messages, and the figures grid.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SoloReportBody(
    state: ReportState,
    onShow: (LocalDate, LocalDate) -> Unit,
    onRangeSelected: (QuickRange) -> Unit,
    onExport: () -> Unit,
) {
    TabTitle("My report", "Your own figures on this phone.")
    FilterCard {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each field replaces its own end; the other end moves along only when the range would
            // otherwise run backwards.
            DateField("From", state.from, Modifier.weight(1f)) { date -> reportFromPicked(onShow, state, date) }
            DateField("To", state.to, Modifier.weight(1f)) { date -> reportToPicked(onShow, state, date) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Show sends the current range unchanged, letting the caller reload figures without
            // any date being edited.
            Button(
                onClick = { applyReportRange(onShow, state) },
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

private fun reportFromPicked(
    onShow: (LocalDate, LocalDate) -> Unit,
    state: ReportState,
    picked: LocalDate,
) {
    // A start picked after the current end moves the end up to match: with the end on day 5,
    // picking day 10 shows day 10 to day 10, so the range never runs backwards.
    val keptTo = if (state.to.isBefore(picked)) picked else state.to
    onShow(picked, keptTo)
}

private fun reportToPicked(
    onShow: (LocalDate, LocalDate) -> Unit,
    state: ReportState,
    picked: LocalDate,
) {
    // A picked end before the current start pulls the start back to it.
    val keptFrom = if (picked.isBefore(state.from)) picked else state.from
    onShow(keptFrom, picked)
}

/**
 * Re-sends the stored range as it is, without the ordering check the pick helpers apply.
 */
private fun applyReportRange(
    onShow: (LocalDate, LocalDate) -> Unit,
    state: ReportState,
) = onShow(state.from, state.to)

@Composable
private fun Kpi(
    label: String,
    value: String,
    colors: Pair<Color, Color>,
    modifier: Modifier,
) {
    // Clipping comes before the background, so the gradient from the pair's first to second color
    // is painted inside the 16dp rounded corners.
    Column(
        modifier
            .heightIn(min = 104.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(
                Brush.linearGradient(
                    colors = listOf(colors.first, colors.second)
                )
            )
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            label.uppercase(),
            color = Color.White.copy(alpha = 0.95f),
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = .5.sp,
            lineHeight = 16.sp,
        )
        Text(value, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
    }
}

@Composable
private fun CallRow(call: MyCall, showDate: Boolean, onOpen: (Long) -> Unit) {
    // Calls without a customer id give a row that cannot be clicked. The let in the click handler
    // also keeps null from ever reaching onOpen.
    val tapCustomer: Boolean = call.customerId != null
    Column(
        Modifier.fillMaxWidth().clickable(enabled = tapCustomer) { call.customerId?.let(onOpen) }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The showDate flag picks between the two formatters after converting the call time
            // with local().
            Text(call.at.local().format(if (showDate) DAY_TIME else TIME), Modifier.weight(1f),
                color = Brand.muted, style = MaterialTheme.typography.bodySmall)
            // A null, zero or negative talk time shows a dash instead of a duration, so an
            // unanswered call with 0 seconds reads "—".
            Text(call.talkSeconds?.takeIf { it > 0 }?.let { SoloReports.hms(it.toLong()) } ?: "—",
                color = Brand.label,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
        }
        // A deleted customer only keeps the last 4 digits of the number.
        Text(
            if (call.customerId == null)
                "Deleted customer · " + numberText(null, call.phoneLast4)
            else
                "${call.name ?: "Customer"} · " + numberText(call.phone, call.phoneLast4),
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
        )
        // Tinted result pill, followed by the callback time if one is set.
        val (pillBg, pillFg) = badge(call.resultCode?.let { call.resultStatus })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // A 999.dp corner radius is larger than the pill's height, which makes both ends fully
            // round.
            Text(call.resultLabel, Modifier.clip(RoundedCornerShape(999.dp)).background(pillBg)
                .padding(horizontal = 12.dp, vertical = 4.dp),
                color = pillFg, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            call.callbackAt?.let {
                Text("Call back ${it.local().format(DAY_TIME)}", color = Brand.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        // When notes is null, the notes line is left out entirely rather than shown empty.
        call.notes?.let { Text(it, color = Brand.muted, style = MaterialTheme.typography.bodySmall) }
    }
}

/** Solo activity report with a date range, quick ranges and CSV export. */
@Composable internal fun SoloReportScreen(
    s: ReportState, onShow: (LocalDate, LocalDate) -> Unit, onQuick: (QuickRange) -> Unit, onSaveCsv: () -> Unit,
) = Page {
    SoloReportBody(s, onShow, onQuick, onSaveCsv)
}
