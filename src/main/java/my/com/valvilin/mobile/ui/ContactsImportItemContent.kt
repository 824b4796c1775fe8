/*
 * Draws the contact row at a given index in the import list. It reads the row from items, and its
 * selection and status from the shared ImportState, using the row's phone as the key. Tapping the
 * row or its checkbox both call actions.toggleContact, so selection lives only in state.selected.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import my.com.valvilin.mobile.ImportState
import my.com.valvilin.mobile.rules.ContactRow

/** One contact row in the import list. */
internal class ContactsImportItemContent(
    private val items: List<ContactRow>,
    private val state: ImportState,
    private val actions: ListsActions,
) {
    // A plain composable member: a class can't implement a composable function type.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val r = items[index]
        val phone = r.phone
        // A non-null entry from known is shown as a third amber line, and null hides it.
        val status = state.known[phone]
        // Clip comes before background so the card colour follows the rounded corners, and
        // clickable comes before padding so the padded edge is tappable too.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Brand.card)
                .clickable { actions.toggleContact(r.phone) }
                .padding(start = 0.dp, top = 6.dp, end = 14.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // the checkbox toggles the same contact as a tap on the row
            Checkbox(checked = phone in state.selected, onCheckedChange = { actions.toggleContact(r.phone) })
            // Weight 1f gives the text column all the width the checkbox leaves.
            Column(Modifier.weight(1f)) {
                // maxLines = 1 keeps a long name from growing the row's height.
                Text(r.name, maxLines = 1, style = MaterialTheme.typography.bodyLarge)
                Text(numberText(phone, null), color = Brand.muted, style = MaterialTheme.typography.bodySmall)
                if (status != null) Text(status, color = Brand.amber, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
