/*
 * Builds two Compose pieces for the solo home screen: a licence-status panel and a card that
 * invites the user to add their first customers. Both draw only from the state and callbacks they
 * are given and report taps back through those callbacks. The card's optional handlers decide
 * which extra buttons and which wording appear, so callers switch features on by passing a lambda.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import my.com.valvilin.mobile.SoloState

/**
 * Shows s and home.message only when they are non-null, with the message in the error colour.
 * While home.checking is true the button is disabled and reads "Checking…", so onCheck cannot fire
 * again until the state flips back.
 */
@Composable
private fun ColumnScope.SoloLicenceLineContent(s: String?, home: SoloState.Home, onCheck: () -> Unit) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        s?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        home.message?.let { Text(it, color = Brand.error, style = MaterialTheme.typography.bodySmall) }
        OutlinedButton(onClick = onCheck, enabled = !home.checking, shape = btn) {
            Text(if (home.checking) "Checking…" else "Check now")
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
                ) { sendOneLabel() }
                // contentPadding narrows the horizontal padding to 8dp, which leaves this
                // half-width button more room for its label.
                OutlinedButton(
                    onClick = onFromContacts,
                    modifier = Modifier.weight(1f).height(52.dp),
                    shape = btn,
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) { sendToContactsLabel() }
            }
            // Import and restore only appear when the caller supplies a handler.
            if (onImportFile != null) {
                OutlinedButton(
                    onClick = onImportFile,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = btn,
                ) { importFileLabel() }
            }
            if (onRestore != null) {
                // Restore is a full-width text button. When import is also supplied, it is drawn
                // below the import button.
                TextButton(
                    onClick = onRestore,
                    modifier = Modifier.fillMaxWidth(),
                ) { restoreLabel() }
            }
        }
    }
}
