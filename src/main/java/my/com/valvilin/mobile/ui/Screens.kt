/*
 * The Team app's screens, drawn from AppViewModel's UiState: loading, not configured, sign in,
 * set a new password and load failed, and the pieces of the call-result form that the customer
 * page uses (the lead card and the result form). The fixed labels come from
 * ComposableSingletonsScreensKt. Actions go to the view model; "Not with a team? Change" goes
 * back to the account chooser.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import my.com.valvilin.mobile.AppViewModel
import my.com.valvilin.mobile.CallPhase
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.UiState
import my.com.valvilin.mobile.data.Lead
import my.com.valvilin.mobile.data.LeadField
import my.com.valvilin.mobile.rules.CardRules
import my.com.valvilin.mobile.rules.FieldInput
import my.com.valvilin.mobile.rules.FieldRules
import my.com.valvilin.mobile.rules.ResultRules

/**
 * Picks the Team screen for each UiState and holds the shared call-result pieces. TeamApp collects
 * vm.state and sends Loading, NotConfigured, Login, SetPassword, LoadFailed and Home each to its
 * own page, passing view-model methods as the callbacks. LeadCard lays out a lead through
 * CardRules and FieldRules. rememberResultForm keeps the result form's state keyed on the call's
 * clientCallId, so a new call starts fresh and recompositions keep the edits. ResultForm edits
 * that state: the result radios, a callback card shown only for "callback" results, one editor per
 * fillable field, and notes capped at ResultRules.NOTES_MAX.
 */
private const val TEAM_PASSWORD_INTRO =
    "Your password was made by your company. Choose your own before you start: at least " +
        "10 characters, not your login ID, not the current one."

/** The Team app: one screen per UiState. */
@Composable
fun TeamApp(vm: AppViewModel) {
    // Every branch redraws from the latest collected state, so a state change swaps the whole
    // screen.
    val state by vm.state.collectAsState()
    val labels = ComposableSingletonsScreensKt
    when (val s = state) {
        UiState.Loading -> LoadingPage()
        UiState.NotConfigured -> Page {
            labels.notConfiguredMessage()
            // Enabled here because nothing is busy on this screen, unlike the sign-in page.
            ChangeMode(enabled = true)
        }
        is UiState.Login -> LoginScreen(s, vm::signIn)
        is UiState.SetPassword -> PasswordScreen(
            TEAM_PASSWORD_INTRO, s.busy, s.error, vm::setNewPassword, vm::signOut, labels.passwordLogOut,
        )
        is UiState.LoadFailed -> Page {
            // The failure message sits under the brandmark with Retry and Log out, so the user can
            // leave a screen that keeps failing.
            Brandmark("Team")
            ErrorText(s.message)
            Button(vm::retry, Modifier.fillMaxWidth().height(52.dp), shape = btn, content = labels.retry)
            TextButton(vm::signOut, Modifier.fillMaxWidth(), content = labels.loadFailedLogOut)
        }
        is UiState.Home -> HomeScreen(vm, s)
    }
}

/** A centred spinner. */
@Composable
internal fun LoadingPage() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
private fun LoginScreen(s: UiState.Login, onSignIn: (String, String, String) -> Unit) = Page {
    // Keyed on s.company, so the field resets when the state brings a different company code. It
    // is saveable, so it survives activity recreation.
    var company by rememberSaveable(s.company) { mutableStateOf(s.company) }
    // The login ID survives recreation as well.
    var user by rememberSaveable { mutableStateOf("") }
    // The password uses plain remember and is cleared when the activity is recreated.
    var pw by remember { mutableStateOf("") }
    Brandmark("Team")
    AppCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 20.dp, vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Sign in", style = MaterialTheme.typography.titleMedium)
            LabeledField("Company code", company, { company = it }, enabled = !s.busy)
            LabeledField("Login ID", user, { user = it }, enabled = !s.busy)
            LabeledField(
                "Password", pw, { pw = it }, KeyboardOptions(keyboardType = KeyboardType.Password),
                isPassword = true, enabled = !s.busy,
            )
            s.error?.let { ErrorText(it) }
            // Company and login ID are trimmed and the password is sent as typed. A password of
            // spaces is non-empty and so enables the button.
            PrimaryButton(
                if (s.busy) "Signing in…" else "Sign in",
                onClick = { onSignIn(company.trim(), user.trim(), pw) },
                enabled = !s.busy && company.isNotBlank() && user.isNotBlank() && pw.isNotEmpty(),
            )
        }
    }
    // Disabled while signing in, so the mode cannot change under a pending request.
    ChangeMode(enabled = !s.busy)
    VersionLine()
}

/** "Not with a team? Change": back to the account chooser. */
@Composable
private fun ChangeMode(enabled: Boolean) {
    // Clears the chosen mode through Graph, which is how the screen goes back to the account
    // chooser.
    TextButton(
        { Graph.setMode(null) }, Modifier.fillMaxWidth(), enabled = enabled,
        content = ComposableSingletonsScreensKt.notWithTeamChange,
    )
}

/** Replacing a temporary password (Team and Solo): current, new and repeated, then save. */
@Composable
internal fun PasswordScreen(
    intro: String,
    busy: Boolean,
    error: String?,
    onSet: (String, String, String) -> Unit,
    onSignOut: () -> Unit,
    logOut: @Composable RowScope.() -> Unit,
) = Page {
    // All three fields use plain remember and are cleared when the activity is recreated.
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    val labels = ComposableSingletonsScreensKt
    AppCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 20.dp, vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Choose your password", style = MaterialTheme.typography.titleMedium)
            Text(intro, color = Brand.muted, style = MaterialTheme.typography.bodyMedium)
            PasswordField(current, { current = it }, labels.currentPasswordLabel, !busy)
            PasswordField(next, { next = it }, labels.newPasswordLabel, !busy)
            PasswordField(again, { again = it }, labels.newPasswordAgainLabel, !busy)
            error?.let { ErrorText(it) }
            // No local check that the new passwords match or meet the rules: all three values go
            // to onSet, and its error comes back through error.
            PrimaryButton(if (busy) "Saving…" else "Save password", { onSet(current, next, again) }, enabled = !busy)
        }
    }
    // The sign-out label is passed in as a composable, so the Team and Solo screens can each
    // supply their own.
    TextButton(onSignOut, Modifier.fillMaxWidth(), enabled = !busy, content = logOut)
}

@Composable
private fun PasswordField(value: String, onChange: (String) -> Unit, label: @Composable () -> Unit, enabled: Boolean) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), enabled = enabled, singleLine = true, label = label,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
}

/** The customer's card: status line, name, number, then CardRules' rows, boxes and the rest. */
@Composable
fun LeadCard(lead: Lead, subtitle: String) {
    // Only fields that FieldRules can display become (label, text) pairs. CardRules then splits
    // the lead and those pairs into rows, boxes and the rest.
    val card = CardRules.of(lead, lead.fields.mapNotNull { f -> FieldRules.display(f)?.let { f.label to it } })
    AppCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Overline(subtitle)
            Text(lead.name ?: "Customer", style = MaterialTheme.typography.headlineSmall)
            // With neither a number nor its last four digits known, numberText gives an empty
            // line.
            Text(numberText(lead.phone, lead.phoneLast4), style = MaterialTheme.typography.titleMedium)
            card.rows.forEach { (label, value) ->
                Text("$label: $value", color = Brand.muted, style = MaterialTheme.typography.bodyMedium)
            }
            Row(Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                card.boxes.forEach { (label, value) ->
                    Column(Modifier.weight(1f).background(Brand.page, RoundedCornerShape(12.dp)).padding(10.dp)) {
                        Text(label, color = Brand.muted2, style = MaterialTheme.typography.labelSmall)
                        Text(value, style = MaterialTheme.typography.titleSmall)
                    }
                }
            }
            card.more.forEach { (label, value) ->
                Text("$label: $value", color = Brand.label, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** The form's state for one result phase, kept while the phase's call id stays the same. */
@Composable
fun rememberResultForm(phase: CallPhase.Result): ResultFormState {
    // Every piece of state below is keyed on this id, so a new call id resets the whole form while
    // the same call keeps its edits.
    val key = phase.clientCallId
    val results = phase.lead.results
    val code = remember(key) {
        // A result's null status is passed as "", and the pick also depends on the talk time.
        mutableStateOf(ResultRules.preselect(results.map { it.code to (it.status ?: "") }, phase.talkSeconds))
    }
    val notes = remember(key) { mutableStateOf("") }
    val callback = remember(key) { mutableStateOf<Instant?>(null) }
    val fields = remember(key) {
        // Only fields marked fills get an entry, each starting from FieldRules.initial.
        mutableStateOf(phase.lead.fields.filter { it.fills }.associate { it.key to FieldRules.initial(it) })
    }
    return remember(key) { ResultFormState(code, notes, callback, fields) }
}

/** The result choices, a callback time when the result asks for one, the lead's fields and notes. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ResultForm(phase: CallPhase.Result, form: ResultFormState, resultTitle: String, notesLabel: String) {
    // The whole form, including the radios, the callback buttons, the fields and the notes, is
    // read-only while a save is running.
    val enabled = !phase.saving
    val labels = ComposableSingletonsScreensKt
    var picking by remember { mutableStateOf(false) }
    AppCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(vertical = 12.dp)) {
            Text(resultTitle, Modifier.padding(horizontal = 20.dp), style = MaterialTheme.typography.titleMedium)
            phase.lead.results.forEach { r ->
                Row(
                    Modifier.fillMaxWidth().clickable(enabled) { form.code = r.code }.padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(form.code == r.code, { form.code = r.code }, enabled = enabled)
                    Text(r.label)
                }
            }
        }
    }
    // The callback card appears only when the chosen result's status is exactly "callback". A
    // callback time picked earlier stays in the form if the user switches away.
    if (phase.lead.results.firstOrNull { it.code == form.code }?.status == "callback") {
        AppCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Overline("Call back")
                Text(form.callbackAt?.let { local(it) } ?: "Pick a time", style = MaterialTheme.typography.titleMedium)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One hour from now, as an instant, so it does not depend on the time zone.
                    TextButton({ form.callbackAt = Instant.now().plus(1, ChronoUnit.HOURS) }, enabled = enabled,
                        content = labels.inOneHour)
                    TextButton({
                        // 10:00 tomorrow in the phone's time zone, turned into an instant.
                        form.callbackAt = LocalDate.now().plusDays(1).atTime(LocalTime.of(10, 0))
                            .atZone(ZoneId.systemDefault()).toInstant()
                    }, enabled = enabled, content = labels.tomorrowAtTen)
                    TextButton({ picking = true }, enabled = enabled, content = labels.pickCallback)
                    TextButton({ form.callbackAt = null }, enabled = enabled, content = labels.clearCallback)
                }
            }
        }
    }
    // Picking a time sets the callback and closes the picker. Cancel only closes it.
    if (picking) CallbackPicker({ form.callbackAt = it; picking = false }) { picking = false }
    phase.lead.fields.filter { it.fills }.forEach { f ->
        FieldEditor(f, form.fieldValues[f.key] ?: FieldRules.initial(f), enabled) {
            // A new map is built and assigned, so the change goes through the state's setter
            // rather than mutating the old map.
            form.fieldValues = form.fieldValues + (f.key to it)
        }
    }
    OutlinedTextField(
        form.notes, { if (it.length <= ResultRules.NOTES_MAX) form.notes = it }, Modifier.fillMaxWidth(),
        enabled = enabled, label = { Text(notesLabel) }, minLines = 2,
    )
}

/** "Pick…": a day, then a time ("Pick"), for the callback. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CallbackPicker(onPick: (Instant) -> Unit, onCancel: () -> Unit) {
    // The picker has two steps. It shows the date dialog while no day is set and the time dialog
    // once one is.
    var day by remember { mutableStateOf<LocalDate?>(null) }
    val cancel: @Composable () -> Unit = { TextButton(onCancel) { Text("Cancel") } }
    val d = day
    if (d == null) {
        // The date picker works in UTC midnights, so today is given as UTC start of day.
        val state = rememberDatePickerState(LocalDate.now().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli())
        DatePickerDialog(onCancel, {
            // The selection is read back through UTC so the day is not moved by the phone's
            // offset. OK with nothing selected does nothing.
            TextButton({ state.selectedDateMillis?.let { day = Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() } }) { Text("OK") }
        }, dismissButton = cancel) { DatePicker(state) }
    } else {
        // The time picker opens at 10:00.
        val state = rememberTimePickerState(10, 0)
        AlertDialog(
            onDismissRequest = onCancel, text = { TimePicker(state) }, dismissButton = cancel,
            confirmButton = {
                TextButton({
                    // The chosen day and time are read in the phone's time zone and turned into an
                    // instant.
                    onPick(d.atTime(state.hour, state.minute).atZone(ZoneId.systemDefault()).toInstant())
                }, content = ComposableSingletonsScreensKt.pickTime)
            },
        )
    }
}

/** One of the lead's fields, edited by its type: yes/no, a pick of several, a pick of one, or text. */
@Composable
private fun FieldEditor(f: LeadField, value: FieldInput, enabled: Boolean, onChange: (FieldInput) -> Unit) {
    // Required fields get " *" after their label.
    val title = f.label + if (f.required) " *" else ""
    // The editor is chosen by the kind of value, not by f.type. A Text value with options becomes
    // single-choice radios, and any other kind of value draws nothing.
    when {
        value is FieldInput.Flag -> Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(value.value == true, { onChange(FieldInput.Flag(it)) }, enabled = enabled)
            Text(title)
        }
        value is FieldInput.Many -> Column {
            Text(title, style = MaterialTheme.typography.titleSmall)
            f.options.forEach { o ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Checking adds o to the picked values and unchecking removes it.
                    Checkbox(o in value.values, { on ->
                        onChange(FieldInput.Many(if (on) value.values + o else value.values - o))
                    }, enabled = enabled)
                    Text(o)
                }
            }
        }
        value is FieldInput.Text && f.options.isNotEmpty() -> Column {
            Text(title, style = MaterialTheme.typography.titleSmall)
            f.options.forEach { o ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(value.value == o, { onChange(FieldInput.Text(o)) }, enabled = enabled)
                    Text(o)
                }
            }
        }
        value is FieldInput.Text -> OutlinedTextField(
            value.value,
            { if (f.maxLength == null || it.length <= f.maxLength) onChange(FieldInput.Text(it)) },
            Modifier.fillMaxWidth(), enabled = enabled, singleLine = true,
            label = { Text(if (f.type == "date") "$title (yyyy-mm-dd)" else title) },
            keyboardOptions = KeyboardOptions(
                keyboardType = when (f.type) {
                    "number", "money" -> KeyboardType.Decimal
                    "phone" -> KeyboardType.Phone
                    "email" -> KeyboardType.Email
                    else -> KeyboardType.Text
                },
            ),
        )
    }
}
