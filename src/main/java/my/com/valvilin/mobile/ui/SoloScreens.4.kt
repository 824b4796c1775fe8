/*
 * Renders the Solo home screen from one SoloState.Home snapshot plus VersionInfo, and keeps no
 * state of its own. Values come in only through the parameters. User actions go out only through
 * onUpdate, onCheck and onManageBackup. Any change the caller makes must therefore come back as
 * new parameter values before the screen redraws. The blocks are stacked in a fixed order:
 * greeting, update line, account card, data card, backup link, then version footer.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import my.com.valvilin.mobile.SoloState
import my.com.valvilin.mobile.data.LicenceState
import my.com.valvilin.mobile.data.VersionInfo

// Solo home screen: welcome block, update line, account and data cards,
// the online backup link and the version footer.
@Composable
fun SoloHomeScreen(
    home: SoloState.Home,
    info: VersionInfo,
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
                        color = Brand.Muted2,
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
                            color = Brand.Muted2,
                        )
                        // The message appears only when it is non-null, and it uses the error
                        // colour.
                        home.message?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall, color = Brand.Error)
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
                            color = if (home.fileProblem != null) Brand.Error else Brand.Muted,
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
