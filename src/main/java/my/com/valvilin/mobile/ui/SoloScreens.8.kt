/*
 * Draws two Compose pieces for the solo user's screens: a placeholder page for tabs whose content
 * is not yet available, and a card that shows which calling list is active. The placeholder
 * chooses its description from the tab it is given. The list card chooses between a deleted-list
 * notice and the current list name, based on flags from the caller. These functions hold no state
 * of their own; they only read their parameters and pass taps back through the callbacks.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import my.com.valvilin.mobile.local.CallingChoice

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
                TextButton(onClick = onGoneSeen) { Text("OK") }
            }
        }
        else -> c?.listName?.let { name ->
            AppCard(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Overline("Calling")
                        Text(name, style = MaterialTheme.typography.titleMedium)
                    }
                    // When nobodyLeft is true the button is disabled, but the list name still
                    // shows.
                    Button(onClick = onPickList, enabled = !nobodyLeft) { Text("Dial list") }
                }
            }
        }
    }
}
