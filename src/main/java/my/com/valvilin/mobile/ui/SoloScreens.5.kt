/*
 * Renders the screen for a SoloState.TurnedOff value: a card with the state's message and a
 * re-check button, plus a sign-out action below it. The composable keeps no state of its own, so
 * each tap goes straight to the caller's callbacks, and the caller must supply a new SoloState
 * with a changed checking flag for the button to update.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import my.com.valvilin.mobile.SoloState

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
