/*
 * Renders one entry of the call history and wraps the solo activity report in a page. CallRow
 * stacks the call time and talk duration, the customer and number, a result pill with an optional
 * callback time, and any notes. Tapping a row passes its customer id to onOpen, but only when the
 * call still has one. SoloReportScreen passes report state and callbacks unchanged to
 * SoloReportBody inside Page.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import my.com.valvilin.mobile.QuickRange
import my.com.valvilin.mobile.ReportState
import my.com.valvilin.mobile.local.MyCall
import my.com.valvilin.mobile.local.SoloReports

/**
 * Formats with the weekday, day, month and 12-hour time, such as "Mon 3 Jun, 2:05 PM". It is used
 * for both the call time and the callback time.
 */
private val DAY_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE d MMM, h:mm a")

/**
 * Time-of-day only, such as "2:05 PM", with no date.
 */
private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm a")

@Composable
private fun CallRow(call: MyCall, today: Boolean, onOpen: (Long) -> Unit) {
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
            // The today flag picks between the two formatters after converting the call time with
            // local().
            Text(call.at.local().format(if (today) DAY_TIME else TIME), Modifier.weight(1f),
                color = Brand.muted, style = MaterialTheme.typography.bodySmall)
            // A null, zero or negative talk time shows a dash instead of a duration, so an
            // unanswered call with 0 seconds reads "—".
            Text(call.talkSeconds?.takeIf { it > 0 }?.let { SoloReports.hms(it) } ?: "—",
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
@Composable fun SoloReportScreen(
    s: ReportState, onShow: (LocalDate, LocalDate) -> Unit, onQuick: (QuickRange) -> Unit, onSaveCsv: () -> Unit,
) = Page {
    SoloReportBody(s, onShow, onQuick, onSaveCsv)
}
