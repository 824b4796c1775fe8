/*
 * Renders the body of the filter card on the solo calls screen as column content. The caller owns
 * four MutableState holders, and every control writes its edits straight back to them. The Apply
 * button then reads their current values, packs them into a CallFilter and passes it to onApply.
 * Nothing reaches the caller until Apply is pressed.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import my.com.valvilin.mobile.CallsState
import my.com.valvilin.mobile.local.CallFilter

// Charcoal text colour.
private val fg = Color(0xFF0F172A)

private val fgSub = Color(0xFF475569)

private val wangoo = Color(0xFF4F46E5)

// blue-500
private val blue500 = Color(0xFF3B82F6)

// pill / "done" green #16A34A
private val completedPill = Color(0xFF16A34A)

// Maps an API `result` code to its display label.
private fun resultLabel(code: String, completedText: String): String =
    when (code) {
        "completed" -> completedText
        "transferred" -> "转接"
        "abandoned" -> "放弃"
        "busy" -> "忙线"
        "no-answer" -> "未接"
        "failed" -> "失败"
        else -> code
    }

// Default date window: today-30 → today.
private fun thirtyDaysAgo(): LocalDate = LocalDate.now().minusDays(30)

/**
 * Reads the system clock on each call, like thirtyDaysAgo, so the default window moves forward
 * with the current date.
 */
private fun today(): LocalDate = LocalDate.now()

// Content of the filter card on the solo calls screen: date range, result picker,
// "connected calls only" toggle and the apply button.
@Composable
private fun ColumnScope.SoloCallsFilterContent(
    state: CallsState,
    fromDate: MutableState<LocalDate>,
    toDate: MutableState<LocalDate>,
    selectedResult: MutableState<String>,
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
