/*
 * Renders the two Compose screens of the Solo account flow: a sign-in form and a signed-in home
 * page. The sign-in screen keeps only the typed email and password itself and hands them to
 * onSignIn. Its busy flag and error message come from the SoloState.SignIn passed in, so the
 * caller must supply a new state to show progress or a failure. The home screen draws an optional
 * update banner, a welcome panel and account details from SoloState.Home, and passes sign-out and
 * update actions to the caller's callbacks.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import my.com.valvilin.mobile.SoloState
import my.com.valvilin.mobile.data.VersionInfo

@Composable
fun SoloSignInScreen(
    signIn: SoloState.SignIn,
    onSignIn: (email: String, password: String) -> Unit,
    onShowOfficial: (() -> Unit)?,
) {
    // The typed text is held with remember, so it survives recomposition but is lost when the
    // screen leaves composition. Nothing here clears it after a failed attempt, so the user can
    // correct it and retry.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    Page {
        AppCard {
            Column(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    "Sign in with the email or mobile number of your Solo account.",
                    color = Brand.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                LabeledField(
                    label = "Email or mobile number",
                    value = email.value,
                    onValueChange = { email.value = it },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                )
                LabeledField(
                    label = "Password",
                    value = password.value,
                    onValueChange = { password.value = it },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    isPassword = true,
                )
                // The message shows only while the passed state has a non-null error, and this
                // screen never clears it.
                signIn.error?.let {
                    Text(it, color = Brand.error, style = MaterialTheme.typography.bodyMedium)
                }
                // Credentials are passed exactly as typed, with no trimming or empty check here,
                // so any checks belong to whoever handles onSignIn. Disabling the button while
                // busy blocks a second submit until the caller sets busy back to false.
                Button(
                    onClick = { onSignIn(email.value, password.value) },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    enabled = !signIn.busy,
                    shape = btn,
                ) {
                    Text(if (signIn.busy) "Signing in…" else "Sign in")
                }
            }
        }
        // Passing null for onShowOfficial removes the switch link entirely rather than showing a
        // disabled one.
        if (onShowOfficial != null) {
            TextButton(onClick = onShowOfficial, modifier = Modifier.fillMaxWidth()) {
                Text("Switch to My Agent / My Leader", color = Brand.blueDark)
            }
        }
        Text(
            "Staging preview build — features are still being finalised.",
            color = Brand.hint, style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
fun SoloHomeScreen(
    s: SoloState.Home,
    update: VersionInfo?,
    updateHiddenToday: Boolean,
    onUpdateLater: () -> Unit,
    onCheckAgain: () -> Unit,
    onSignOut: () -> Unit,
) {
    Page {
        // The banner is composed whenever version info exists. The today-hidden flag is passed as
        // visible instead of skipping the call, so UpdateBanner decides what a hidden banner looks
        // like.
        if (update != null) {
            UpdateBanner(update, visible = !updateHiddenToday, onLater = onUpdateLater, onCheckAgain = onCheckAgain)
        }
        InfoPanel(
            text = "Welcome! Your Solo account is connected. More Team Solo features are being built — check back soon.",
            variant = InfoVariant.Info,
        )
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) gives the title all the leftover row width, which pushes the
                    // sign-out button to the right edge.
                    Text("Account", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    OutlinedButton(onClick = onSignOut, shape = btn) { Text("Sign out", color = Brand.blueDark, fontWeight = FontWeight.SemiBold) }
                }
                Spacer(Modifier.height(10.dp))
                // The name and company are read directly from the profile in the home state, with
                // no fallback text if either is blank.
                KV("Signed in as", s.profile.name)
                KV("Company", s.profile.company)
            }
        }
    }
}
