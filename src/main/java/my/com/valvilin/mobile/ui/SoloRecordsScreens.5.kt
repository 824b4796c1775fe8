/*
 * Holds a Compose result filter whose caller owns the chosen key and receives each pick through a
 * callback, while the picker itself keeps only whether its menu is open.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** A picker that shows its options in a drop-down menu anchored to the field, led by an entry that clears the choice. */
@Composable
private fun ResultPicker(
    choices: List<Pair<String, String>>,
    chosen: String?,
    onPick: (String?) -> Unit,
) {
    // Remembered across recompositions and starts closed; a tap on the field opens it, and
    // dismissal or any pick closes it.
    val open = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Result", color = Brand.label, style = MaterialTheme.typography.labelMedium)
        Box {
            val shape = RoundedCornerShape(12.dp)
            // Matches the chosen key against each pair's first element and shows that pair's
            // label; for choices [("w","Won")], "w" shows "Won", while null or an unlisted key
            // shows "All results".
            val caption = choices.firstOrNull { it.first == chosen }?.second ?: "All results"
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .border(1.dp, Brand.inputBorder, shape)
                    .background(Brand.card)
                    .clickable { open.value = true }
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight gives the caption all remaining width, which pushes the arrow to the
                // right edge.
                Text(caption, modifier = Modifier.weight(1f), color = Brand.navy)
                Text("▾", color = Brand.muted)
            }
            // Placed inside the Box so the menu anchors to the field.
            DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
                // Reports null so the caller clears its filter.
                DropdownMenuItem(text = { Text("All results") }, onClick = {
                    open.value = false
                    onPick(null)
                })
                // Items keep the list's order, and each reports its key rather than its label.
                choices.forEach { (key, label) ->
                    DropdownMenuItem(text = { Text(label) }, onClick = {
                        open.value = false
                        onPick(key)
                    })
                }
            }
        }
    }
}
