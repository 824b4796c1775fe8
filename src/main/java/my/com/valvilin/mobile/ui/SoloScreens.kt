/*
 * Builds the account-choice screen, where the user taps one of two cards to pick a team or a solo
 * account. Each card only calls the callback the caller passes in, so navigation and any state
 * live outside this file. The screen stacks a centred brand header, the two cards and a version
 * line inside Page. The file also defines the solo password rules text.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Internal, so other code in this module can read the text.
 */
internal const val SOLO_PASSWORD_INTRO =
    "Your password was made by Acme. Choose your own " +
        "before you start: at least 10 characters, not " +
        "your email or mobile number, not the current one."

// App name and a subtitle under the mark tile.
@Composable
private fun Brandmark(subtitle: String) {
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
private fun ChoiceText(title: String, line: String, color: Color) {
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
private fun VersionLine() {
    // The version shown is the literal in this call, centred across the full width.
    Text(
        "Version 1.0.0",
        modifier = Modifier.fillMaxWidth(),
        color = Brand.muted2,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall
    )
}
