/*
 * Builds the Solo account screens: the account-choice screen, where the user taps one of two cards
 * to pick a team or a solo account; Solo sign-in; the Solo home page shown while the phone's file
 * is not open; the turned-off screen; the tab frame with the licence notice; the first-customers
 * card, the coming-soon placeholder and the calling-list line. Each screen draws only from the
 * state and callbacks it is given, so navigation and any state live outside this file. The file
 * also defines the solo password rules text.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import java.time.Instant
import my.com.valvilin.mobile.SoloState
import my.com.valvilin.mobile.data.LicenceState
import my.com.valvilin.mobile.data.VersionInfo
import my.com.valvilin.mobile.local.CallingChoice

/**
 * Internal, so other code in this module can read the text.
 */
internal const val SOLO_PASSWORD_INTRO =
    "Your password was made by Acme. Choose your own " +
        "before you start: at least 10 characters, not " +
        "your email or mobile number, not the current one."

// App name and a subtitle under the mark tile.
@Composable
internal fun Brandmark(subtitle: String) {
    // Full width with horizontal centring keeps the tile and the text centred on the screen, and
    // the top padding pushes the header down from the top of the page.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        MarkTile(size = 88.dp, logoPadding = 24.dp, logoHeight = 62.dp)
        // This inner column's 4dp gap keeps the name and subtitle grouped, tighter than the 14dp
        // gap to the tile above.
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Cepat Call", style = MaterialTheme.typography.headlineMedium)
            Text(
                subtitle,
                color = Brand.muted,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Lets the user pick between the team and the solo account.
 */
@Composable
fun ChooseAccountScreen(
    onTeam: () -> Unit,
    onSolo: () -> Unit
) {
    Page {
        Brandmark(subtitle = "Choose your account")
        // The two cards sit 12dp apart and stretch to full width, so both are the same size
        // whatever their text length.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The click handler is the callback itself, so each tap calls onTeam directly and
            // nothing is remembered between taps.
            Card(onClick = onTeam, modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // Both cards pass onSurface, so title and description share one colour and
                    // only the weight and size set them apart.
                    ChoiceText(
                        title = "Acme Team account",
                        line = "Email and password issued by your company.",
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
            }
            Card(onClick = onSolo, modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    ChoiceText(
                        title = "Solo account",
                        line = "Sign in to your account on app.example.",
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
            }
        }
        VersionLine()
    }
}

/**
 * Title and one-line description of an account choice, in the given colour.
 */
@Composable
internal fun ChoiceText(title: String, line: String, color: Color) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            title,
            color = color,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            line,
            color = color,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
internal fun VersionLine() {
    // The version shown is the literal in this call, centred across the full width.
    Text(
        "Version 1.0.0",
        modifier = Modifier.fillMaxWidth(),
        color = Brand.muted2,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall
    )
}

// ── Solo sign-in ───────────────────────────────────────────────────
@Composable
fun SoloSignInScreen(s: SoloState.SignIn, onSignIn: (String, String) -> Unit, onChange: () -> Unit) = Page {
    // Keying on s.signIn resets the field whenever the state carries a different account ID, while
    // rememberSaveable keeps typed text across recreation. The password uses plain remember, so it
    // is not saved and starts empty after recreation.
    var email by rememberSaveable(s.signIn) { mutableStateOf(s.signIn) }
    var pw by remember { mutableStateOf("") }
    Brandmark("Solo")
    AppCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Sign in", style = MaterialTheme.typography.titleMedium)
            LabeledField("Account ID", email, { email = it }, enabled = !s.busy)
            LabeledField("Password", pw, { pw = it },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                isPassword = true, enabled = !s.busy)
            if (s.error != null) ErrorText(s.error)
            PrimaryButton(
                if (s.busy) "Signing in…" else "Sign in",
                onClick = { onSignIn(email.trim(), pw) },
                enabled = email.isNotBlank() && pw.isNotBlank() && !s.busy,
            )
        }
    }
    Text("Forgot your password? Contact Bluefield for a new one.",
        color = Brand.blue, style = MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth())
    // Disabled while busy, so the user cannot leave during a sign-in attempt. "Not Solo? Change"
    // leaves Solo mode for the account chooser.
    TextButton(onChange, enabled = !s.busy, modifier = Modifier.fillMaxWidth(),
        content = ComposableSingletonsSoloScreensKt.notSoloChange)
    VersionLine()
}

// Solo home screen: welcome block, update line, account and data cards,
// the online backup link and the version footer.
@Composable
fun SoloHomeScreen(
    home: SoloState.Home,
    info: VersionInfo?,
    updateBusy: Boolean,
    onUpdate: () -> Unit,
    onManageBackup: () -> Unit,
    onCheck: () -> Unit,
) {
    AppShell {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Overline("Solo")
                    // A blank or whitespace-only name gives plain "Welcome". Any other name is
                    // appended after a comma.
                    Text(
                        "Welcome" + if (home.name.isNotBlank()) ", " + home.name else "",
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Text(
                        "Signed in as " + home.signIn,
                        style = MaterialTheme.typography.bodySmall,
                        color = Brand.muted2,
                    )
                }
                // The version info, busy flag and update callback are passed straight through, so
                // the update action itself is left to the caller.
                UpdateLine(info, updateBusy, onUpdate)

                AppCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Overline("Your account")
                        Text(
                            when (home.licence) {
                                LicenceState.OK -> "Your Solo account is active."
                                LicenceState.DUE -> "Your Solo account is active. Connect to the internet soon so the app can check it."
                                LicenceState.EXPIRED -> "Connect to the internet to check your licence. Your data stays on this phone."
                            },
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // Only a positive lastOkMs counts as a past check. It is read as epoch
                        // milliseconds, and the Instant is formatted by local. Zero or a negative
                        // value shows the not-checked text.
                        Text(
                            if (home.lastOkMs > 0) "Last licence check: " + local(Instant.ofEpochMilli(home.lastOkMs))
                            else "Licence not checked yet",
                            style = MaterialTheme.typography.bodySmall,
                            color = Brand.muted2,
                        )
                        // The message appears only when it is non-null, and it uses the error
                        // colour.
                        home.message?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall, color = Brand.error)
                        }
                        // While checking is true the button is disabled, so repeated taps cannot
                        // call onCheck again during a check that is already running.
                        OutlinedButton(
                            onClick = onCheck,
                            enabled = !home.checking,
                            shape = btn,
                        ) { Text(if (home.checking) "Checking…" else "Check now") }
                    }
                }

                AppCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Overline("Your data")
                        // fileProblem takes precedence over both status lines. For example, if
                        // restoring is true and fileProblem is set, the problem text shows in the
                        // error colour.
                        val dataLine = home.fileProblem
                            ?: if (home.restoring) "Restoring your backup… Keep the app open." else "Opening your data on this phone…"
                        Text(
                            dataLine,
                            style = MaterialTheme.typography.bodyMedium,
                            color = if (home.fileProblem != null) Brand.error else Brand.muted,
                        )
                        // The spinner depends only on restoring, so it can appear beside a
                        // fileProblem message.
                        if (home.restoring) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                    }
                }

                TextButton(
                    onClick = onManageBackup,
                    modifier = Modifier.fillMaxWidth(),
                ) { App.ChevronRight(16); Spacer(Modifier.width(6.dp)); Text("Manage your online backup") }
                VersionLine()
    }
}

@Composable
fun SoloTurnedOffScreen(s: SoloState.TurnedOff, onCheckAgain: () -> Unit, onSignOut: () -> Unit) {
    Page {
        Brandmark("Solo")
        AppCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Solo account turned off", style = MaterialTheme.typography.titleLarge)
                // Shows s.message exactly as given, so its wording comes from whoever built the
                // state.
                Text(s.message, style = MaterialTheme.typography.bodyMedium)
                Text("Your data stays on this phone.", color = Brand.muted2, style = MaterialTheme.typography.bodySmall)
                // Disabled while a re-check is already in progress.
                Button(
                    onClick = onCheckAgain,
                    enabled = !s.checking,
                    shape = btn,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) { Text(if (s.checking) "Checking…" else "Check again") }
            }
        }
        // Sits outside the card and, unlike the re-check button, stays enabled while checking is
        // true.
        TextButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
    }
}

/* ─── top-level screen fronts ─────────────────────────────────────────────────────────────────── */

/** Screen frame: the content fills the space above the Solo tab bar pinned at the bottom.
 *  [showTabs] false drops the tab row. SoloTab (ui/SoloTab.kt) gives each tab its label and icon. */
@Composable
fun SoloFrame(
    tab: SoloTab,
    onTab: (SoloTab) -> Unit,
    showTabs: Boolean,
    content: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the content all the height left after the divider and bar; with
        // showTabs false the content gets the full height.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) { content() }
        if (showTabs) {
            HorizontalDivider(color = Brand.border)
            NavigationBar(
                containerColor = Brand.card,
                tonalElevation = 0.dp,
                // No system-bar insets on the bar itself: Root pads for the system bars.
                windowInsets = WindowInsets(0),
            ) {
                // An item is selected only when it equals tab; a tap calls onTab and nothing else,
                // so the highlight moves only after the caller recomposes with the new tab.
                SoloTab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = t == tab,
                        onClick = { onTab(t) },
                        icon = { Icon(painterResource(t.icon), null, Modifier.size(22.dp)) },
                        label = {
                            Text(
                                t.label,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelSmall.copy(letterSpacing = TextUnit.Unspecified),
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Brand.blue,
                            selectedTextColor = Brand.blue,
                            indicatorColor = Brand.blueSoft,
                            unselectedIconColor = Brand.muted2,
                            unselectedTextColor = Brand.muted2,
                        ),
                    )
                }
            }
        }
    }
}

/* ─── Home ────────────────────────────────────────────────────────────────────────────────────── */

@Composable
fun SoloLicenceLine(s: SoloState.Home, onCheckNow: () -> Unit) {
    // The card is hidden only when the licence is OK and there is no message; OK with a message
    // still shows the card, without a note.
    if (s.licence == LicenceState.OK && s.message == null) return
    // Only DUE and EXPIRED get an explanatory note; every other state, OK included, yields null
    // and skips the note and its 10dp gap.
    val note = when (s.licence) {
        LicenceState.DUE -> "Connect to the internet soon so the app can check your Solo account."
        LicenceState.EXPIRED -> "Connect to the internet to check your licence. Your data stays on this phone."
        else -> null
    }
    AppCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            if (note != null) {
                Text(note, style = MaterialTheme.typography.bodySmall, color = Brand.muted)
                Spacer(Modifier.height(10.dp))
            }
            // The button is always present whenever the card is drawn, whatever the state.
            PillButton("Check licence now", onCheckNow)
            // A non-null message is drawn below the button in green after an 8dp gap; null adds
            // nothing.
            s.message?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, style = MaterialTheme.typography.bodySmall, color = Brand.green)
            }
        }
    }
}

/**
 * Each optional null handler removes its button. For example, passing onImportFile but no
 * onRestore gives the longer text that mentions CSV or Excel, plus an import button, and no
 * restore link.
 */
@Composable
fun SoloFirstCustomers(
    onAddOne: () -> Unit,
    onFromContacts: () -> Unit,
    onImportFile: (() -> Unit)? = null,
    onRestore: (() -> Unit)? = null,
) {
    val labels = ComposableSingletonsSoloScreensKt
    AppCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Add your first customers", style = MaterialTheme.typography.titleMedium)
            // The helper text follows onImportFile, so it only mentions file import when the
            // import button is actually drawn.
            Text(
                if (onImportFile != null)
                    "They stay on this phone. Add them one by one, pick them from your contacts, " +
                        "or import a CSV or Excel file."
                else
                    "They stay on this phone. Add them one by one, or pick them from your contacts.",
                color = Brand.muted,
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) on both buttons splits the row width evenly, and the fixed 52dp
                // height keeps them the same size whatever their labels.
                Button(
                    onClick = onAddOne,
                    modifier = Modifier.weight(1f).height(52.dp),
                    shape = btn,
                    content = labels.addOne,
                )
                // contentPadding narrows the horizontal padding to 8dp, which leaves this
                // half-width button more room for its label.
                OutlinedButton(
                    onClick = onFromContacts,
                    modifier = Modifier.weight(1f).height(52.dp),
                    shape = btn,
                    contentPadding = PaddingValues(horizontal = 8.dp),
                    content = labels.fromContacts,
                )
            }
            // Import and restore only appear when the caller supplies a handler.
            if (onImportFile != null) {
                OutlinedButton(
                    onClick = onImportFile,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = btn,
                    content = labels.importFile,
                )
            }
            if (onRestore != null) {
                // Restore is a full-width text button. When import is also supplied, it is drawn
                // below the import button.
                TextButton(
                    onClick = onRestore,
                    modifier = Modifier.fillMaxWidth(),
                    content = labels.restoreBackup,
                )
            }
        }
    }
}

@Composable
fun SoloComingScreen(tab: SoloTab) {
    Page {
        Text(tab.label, style = MaterialTheme.typography.headlineSmall)
        AppCard(Modifier.fillMaxWidth()) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Overline("Coming soon")
                Text(
                    when (tab) {
                        SoloTab.CALLS -> "Your own calls, by date and result."
                        SoloTab.FOLLOW_UPS -> "Your callbacks, appointments and WhatsApp follow-ups, overdue first."
                        SoloTab.REPORT -> "Your own figures: dials, connected, talk time, appointments, sales, WhatsApp and callbacks."
                        // HOME and LISTS get an empty string, so only the overline shows; naming
                        // them keeps the when complete without an else branch.
                        SoloTab.HOME, SoloTab.LISTS -> ""
                    },
                    color = Brand.muted,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * The gone flag wins over c: while gone is true, the deletion notice shows even if c still carries
 * a listName. Otherwise a card appears only when both c and its listName are non-null, and nothing
 * is drawn when either is null.
 */
@Composable
fun SoloCallingListLine(
    c: CallingChoice?,
    gone: Boolean,
    nobodyLeft: Boolean,
    onAllLists: () -> Unit,
    onPickList: () -> Unit,
    onFollowUps: () -> Unit,
    onGoneSeen: () -> Unit
) {
    val labels = ComposableSingletonsSoloScreensKt
    when {
        gone -> AppCard(Modifier.fillMaxWidth()) {
            Row(
                Modifier.padding(start = 16.dp, end = 8.dp, top = 6.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    "The list you were calling was deleted. Calling all lists.",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium
                )
                // OK only calls onGoneSeen, so the notice stays until the caller sets gone to
                // false.
                TextButton(onClick = onGoneSeen, content = labels.listGoneOk)
            }
        }
        else -> c?.listName?.let { name ->
            AppCard(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Overline("Calling")
                    Text(name, style = MaterialTheme.typography.titleMedium)
                    // When nobodyLeft is true the list name still shows, with a line saying so.
                    if (nobodyLeft) Text("Nobody left to call in this list.", color = Brand.muted,
                        style = MaterialTheme.typography.bodySmall)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = onAllLists, content = labels.callAllLists)
                        TextButton(onClick = onPickList, content = labels.pickAnotherList)
                    }
                    // The link appears only for a positive count; a count of 1 reads "1 callback",
                    // while 3 reads "3 callbacks".
                    if (c.otherDueCallbacks > 0) {
                        TextButton(onClick = onFollowUps) {
                            Text(
                                if (c.otherDueCallbacks == 1) "1 callback due in other lists (Follow-ups)"
                                else "${c.otherDueCallbacks} callbacks due in other lists (Follow-ups)",
                                color = Brand.label,
                            )
                        }
                    }
                }
            }
        }
    }
}
