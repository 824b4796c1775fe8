/*
 * Keeps a report date range in order when one end is picked, hands the range to a show callback,
 * and draws gradient KPI tiles. The pick helpers compare the new date with the stored
 * `ReportState` range and adjust the other end before calling `onShow`. The small setters at the
 * end write picked dates or search text into Compose `MutableState`.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlin.Pair
import my.com.valvilin.mobile.ReportState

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

/**
 * Only writes the state and does not check it against the to date.
 */
private fun setFromDate(dateState: MutableState<LocalDate?>, date: LocalDate) {
    dateState.value = date
}

private fun setToDate(dateState: MutableState<LocalDate?>, date: LocalDate) {
    dateState.value = date
}

private fun setSearchText(textState: MutableState<String>, text: String) {
    textState.value = text
}
