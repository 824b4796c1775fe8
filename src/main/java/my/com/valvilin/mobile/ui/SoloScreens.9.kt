/*
 * Renders the card body for the list being called as a Compose column extension, wiring each
 * button straight to a caller-supplied lambda, and provides two setters that write a string into a
 * Compose MutableState.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import my.com.valvilin.mobile.local.CallingChoice

// Card content for the list currently being called: title with call button, optional action,
// and a link to callbacks that are due in other lists.
@Composable
internal fun ColumnScope.soloCallingListLineContent(
    showAction: Boolean,
    onAction: () -> Unit,
    choice: CallingChoice,
    onOtherDue: () -> Unit,
    name: String,
    onCall: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(start = 16.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the title all width left over after the call button, so the button
            // stays at the row's end and a long name wraps instead.
            Text("Calling: $name", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            TextButton(onClick = onCall) { Text("★2 Call") }
        }
        if (showAction) {
            TextButton(onClick = onAction) { Text("★1 Create follow-up") }
        }
        // The link appears only for a positive count; a count of 1 reads "1 callback", while 3
        // reads "3 callbacks".
        if (choice.otherDueCallbacks > 0) {
            TextButton(onClick = onOtherDue) {
                Text(
                    if (choice.otherDueCallbacks == 1) "1 callback due in other lists (Follow-ups)"
                    else "${choice.otherDueCallbacks} callbacks due in other lists (Follow-ups)",
                    color = Brand.label,
                )
            }
        }
    }
}

/**
 * Writing the state's value makes composables that read it recompose with the new string.
 */
private fun setSignInValue2(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * Behaves exactly like setSignInValue2: it overwrites the state's value with s.
 */
private fun setSignInValue5(state: MutableState<String>, s: String) {
    state.value = s
}
