/*
 * Two Compose screens: one asks how the app will be used, the other signs in to solo mode.
 * ChooseAccountScreen holds no state and only forwards a tap to onPrimary or onSecondary.
 * SoloSignInScreen draws itself from a SoloState.SignIn and reports user actions through callbacks
 * without changing that state. The caller owns busy, error and notice, and must pass a new state
 * to show how a sign-in attempt turned out.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import my.com.valvilin.mobile.SoloState

// ── Choose account: two options ──
@Composable
fun ChooseAccountScreen(onPrimary: () -> Unit, onSecondary: () -> Unit) = Page {
    Brandmark("by Bluefield Works")
    AppCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("How do you use Cepat Call?", style = MaterialTheme.typography.titleMedium)
            // The embedded newline splits each label into a title and a subtitle, which is why
            // both buttons get a fixed 72.dp height.
            Button(
                onClick = onPrimary,
                modifier = Modifier.fillMaxWidth().height(72.dp),
                shape = btn,
            ) { Text("I'm a Bluefield customer\nSign in to the Customer Portal") }
            OutlinedButton(
                onClick = onSecondary,
                modifier = Modifier.fillMaxWidth().height(72.dp),
                shape = btn,
            ) { Text("Use without Bluefield account\nSolo mode — save recordings, no cloud") }
        }
    }
    VersionLine()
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
            Modifier.padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Sign in", style = MaterialTheme.typography.titleMedium)
            // A notice takes the place of TrialFacts, so only one of them shows at a time.
            if (s.notice != null) Notice(s.notice) else TrialFacts()
            Field("Account ID", email, { email = it }, enabled = !s.busy)
            Field("Password", pw, { pw = it },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                enabled = !s.busy)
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
        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        modifier = Modifier.fillMaxWidth())
    // Disabled while busy, so the user cannot leave during a sign-in attempt.
    TextButton(onChange, enabled = !s.busy, modifier = Modifier.fillMaxWidth()) {
        Text("Back")
    }
    VersionLine()
}
