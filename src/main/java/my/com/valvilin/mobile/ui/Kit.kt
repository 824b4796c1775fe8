/*
 * The shared UI kit the screens are built from: the page frame, cards, small labels and buttons,
 * form fields, a date field, the brand tile, icons, and the number and time formats. Each piece
 * takes only what its callers pass and draws with Material3 in the Brand colours.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.data.UpdateNeed
import my.com.valvilin.mobile.data.UpdateRule
import my.com.valvilin.mobile.data.VersionInfo

/** Corner shape of the app's buttons. */
val btn: Shape = RoundedCornerShape(14.dp)

private val WHEN = DateTimeFormatter.ofPattern("d MMM yyyy, h:mm a")
private val DATE = DateTimeFormatter.ofPattern("d MMM yyyy")

/**
 * A screen: an optional header on top, the content in a scrolling padded column, and an optional
 * footer pinned at the bottom.
 */
@Composable
fun Page(
    header: (@Composable () -> Unit)? = null,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().background(Brand.page)) {
        header?.invoke()
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content,
        )
        if (footer != null) Column(
            Modifier.fillMaxWidth().background(Brand.card).padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = footer,
        )
    }
}

/** The page frame of a signed-in screen; the same as [Page] without header or footer. */
@Composable
fun AppShell(content: @Composable ColumnScope.() -> Unit) = Page(content = content)

/** A white card with a thin border and no inner padding; callers pad their content. */
@Composable
fun AppCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Brand.card, contentColor = Brand.navy),
        border = BorderStroke(1.dp, Brand.border),
        content = content,
    )
}

/** The brand tile: a phone mark on navy. */
@Composable
fun MarkTile(size: Dp, logoPadding: Dp, logoHeight: Dp) {
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size / 4)).background(Brand.navy).padding(logoPadding),
        contentAlignment = Alignment.Center,
    ) { Icon(Icons.Outlined.Phone, contentDescription = null, tint = Color.White, modifier = Modifier.size(logoHeight)) }
}

/** A small upper-case label above a block. */
@Composable
fun Overline(text: String) {
    Text(
        text.uppercase(), style = MaterialTheme.typography.labelSmall, color = Brand.muted,
        fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp,
    )
}

/** A small rounded outlined button. */
@Composable
fun PillButton(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick, shape = CircleShape, contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp)) {
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/** A full-width main button. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    Button(onClick, Modifier.fillMaxWidth().height(52.dp), enabled = enabled, shape = btn) { Text(text) }
}

/** An error line. */
@Composable
fun ErrorText(text: String) {
    Text(text, color = Brand.error, style = MaterialTheme.typography.bodyMedium)
}

/** A one-line text field with its label; [isPassword] hides what is typed. */
@Composable
fun LabeledField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    isPassword: Boolean = false,
    enabled: Boolean = true,
) {
    OutlinedTextField(
        value, onValueChange, Modifier.fillMaxWidth(), enabled = enabled, singleLine = true,
        label = { Text(label) }, keyboardOptions = keyboardOptions,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

/** A date shown in a field; a tap opens a date picker, and a picked date goes to [onPick]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateField(label: String, date: LocalDate, modifier: Modifier = Modifier, onPick: (LocalDate) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = Brand.label, style = MaterialTheme.typography.labelMedium)
        val shape = RoundedCornerShape(12.dp)
        Text(
            date.format(DATE), color = Brand.navy,
            modifier = Modifier.fillMaxWidth().clip(shape).border(1.dp, Brand.inputBorder, shape)
                .background(Brand.card).clickable { open = true }.padding(14.dp),
        )
    }
    if (open) {
        // The picker works in UTC midnights.
        val state = rememberDatePickerState(date.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton({
                    open = false
                    state.selectedDateMillis?.let { onPick(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()) }
                }) { Text("OK") }
            },
            dismissButton = { TextButton({ open = false }) { Text("Cancel") } },
        ) { DatePicker(state) }
    }
}

/** An "update ready" card with a download button; nothing when no update is needed. */
@Composable
fun UpdateLine(info: VersionInfo?, busy: Boolean, onUpdate: () -> Unit) {
    if (info == null || UpdateRule.need(Graph.versionCode, info) == UpdateNeed.NONE) return
    AppCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Version ${info.versionName} is ready", style = MaterialTheme.typography.titleMedium)
            info.notes?.let { Text(it, color = Brand.muted, style = MaterialTheme.typography.bodySmall) }
            Button(onUpdate, enabled = !busy, shape = btn) { Text(if (busy) "Downloading…" else "Download update") }
        }
    }
}

/** Small icons. */
object App {
    @Composable
    fun ChevronRight(sizeDp: Int) {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, modifier = Modifier.size(sizeDp.dp))
    }
}

/** The WhatsApp mark: a round speech bubble with its tail at the lower left. */
val Whatsapp: ImageVector = materialIcon(name = "Whatsapp") {
    materialPath {
        moveTo(12f, 2f)
        arcTo(10f, 10f, 0f, false, false, 3.4f, 17.1f)
        lineTo(2f, 22f)
        lineTo(7.1f, 20.7f)
        arcTo(10f, 10f, 0f, true, false, 12f, 2f)
        close()
    }
}

/** The phone number, or its last four digits when only those are known. */
fun numberText(phone: String?, last4: String?): String =
    phone ?: last4?.let { "••• $it" } ?: ""

/** A moment in the phone's time zone, such as "3 Jun 2025, 2:05 PM". */
fun local(at: Instant): String = at.atZone(ZoneId.systemDefault()).format(WHEN)

/** Reads an ISO-8601 time ("…Z" or with an offset); null when it isn't one. */
fun iso(text: String): Instant? =
    runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
