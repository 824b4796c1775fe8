/*
 * Switches between a customer search and a page for recording the outcome of one customer's call.
 * The switch depends on the shared SearchState: a customer page appears only when the state holds
 * both a card and a request id. Otherwise the search page appears. The search page keeps the typed
 * query itself and passes it to onFind. It lists each match, and tapping one passes that
 * customer's id to onOpen. The customer page builds a result phase and form, then passes the
 * chosen code, notes, callback time and field values to onSave. While state.busy is set, buttons
 * are disabled and back presses are ignored. A set error turns the save button into a retry.
 */
package my.com.valvilin.mobile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.Instant
import my.com.valvilin.mobile.CallPhase
import my.com.valvilin.mobile.SearchState
import my.com.valvilin.mobile.data.CustomerCard
import my.com.valvilin.mobile.data.FoundCustomer
import my.com.valvilin.mobile.data.HistoryLine
import my.com.valvilin.mobile.data.ResultOption
import my.com.valvilin.mobile.rules.FieldInput
import my.com.valvilin.mobile.rules.ResultRules

/** Find a customer, then save what came of their call. */
@Composable
fun SearchScreen(
    s: SearchState,
    onFind: (String) -> Unit,
    onOpen: (Long) -> Unit,
    onSave: (String?, String, Instant?, Map<String, FieldInput>) -> Unit,
    onCloseCustomer: () -> Unit,
    onClose: () -> Unit,
    // Solo mode: the customers are on this phone.
    solo: Boolean = false,
    // Starts a call to the customer; null hides the button.
    onCallNow: ((Long) -> Unit)? = null,
    onWhatsApp: ((Long) -> Unit)? = null,
) {
    // Both values are copied to locals so the null checks below smart-cast them. If only one of
    // the two is set, the search page is shown instead.
    val card = s.card
    val reqId = s.requestId
    if (card != null && reqId != null) {
        CustomerPage(
            s, card, reqId, onSave, onCloseCustomer,
            title = if (solo) "Customer" else "Customer called back",
            onCallNow = onCallNow, onWhatsApp = onWhatsApp,
        )
    } else {
        FindPage(s, onFind, onOpen, onClose, solo)
    }
}

/**
 * A full-width title bar with a single text button on the right and a divider under it. Both the
 * search page and the customer page use it.
 */
@Composable
fun SearchHeader(title: String, back: String, onBack: () -> Unit) {
    Column(Modifier.fillMaxWidth().background(Brand.card)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, top = 10.dp, end = 8.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With weight(1f), the title takes all width the button does not need, which keeps the
            // button at the right edge.
            Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // The import headers pass no back label: they get no button.
            if (back.isNotEmpty()) TextButton(onClick = onBack) { Text(back) }
        }
        HorizontalDivider(color = Brand.border)
    }
}

/**
 * The search page. Its query text lives only here, in remember; SearchState holds the outcome of a
 * search but not what was typed.
 */
@Composable
private fun FindPage(
    state: SearchState,
    onFind: (String) -> Unit,
    onOpen: (Long) -> Unit,
    onClose: () -> Unit,
    solo: Boolean,
) {
    // Hardware Back closes search.
    BackHandler(true) { onClose() }
    var query by remember { mutableStateOf("") }
    Page(
        header = { SearchHeader(title = "Search customer", back = "Close", onBack = onClose) },
    ) {
        AppCard(Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    if (solo) "Find a customer on this phone: call them, or save what came of their call."
                    else "A customer calls you back? Find them here and save the result.",
                    color = Brand.muted,
                )
                // An edit that would pass the limit is dropped entirely rather than cut short. The
                // limit is 60 characters in solo mode and 20 otherwise. For example, pasting 25
                // digits outside solo mode leaves the field unchanged. The lambda is keyed on solo
                // so it is rebuilt when the limit changes.
                OutlinedTextField(
                    value = query,
                    onValueChange = remember(solo) { { if (it.length <= (if (solo) 60 else 20)) query = it } },
                    label = {
                        Text(if (solo) "Name, phone number or last 4 digits" else "Phone number, or last 4 digits")
                    },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = if (solo) KeyboardType.Text else KeyboardType.Phone,
                        imeAction = ImeAction.Search,
                    ),
                    keyboardActions = KeyboardActions(onSearch = { onFind(query) }),
                    modifier = Modifier.fillMaxWidth(),
                )
                // A search error sits between the field and the button, so it shows next to the
                // input that caused it.
                state.error?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = Brand.error) }
                // The click lambda is keyed only on onFind, yet it still sends the latest text.
                // Query is a delegated state, so the lambda reads its value when clicked. The
                // button is disabled while a search is busy.
                Button(
                    onClick = remember(onFind) { { onFind(query) } },
                    enabled = !state.busy,
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    shape = RoundedCornerShape(16.dp),
                ) {
                    Text(
                        if (state.busy) "Searching…" else "Search",
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
        // The confirmation from the last save appears here, in green, above any results.
        state.saved?.let {
            Text(
                it,
                color = Brand.green,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Brand.greenSoft)
                    .padding(14.dp),
            )
        }
        // Every match is listed for the agent to pick; "more" asks for a longer query.
        state.customers?.let { list ->
            when {
                // A null list means no search has run yet, which shows the hint below. An empty
                // list means a search ran and found nothing.
                list.isEmpty() -> Text(
                    if (solo) "Not found on this phone. Check the name or the number."
                    else "Not found among your customers. Check the number, or ask your supervisor.",
                    color = Brand.label,
                )
                else -> {
                    // Only a count of two or more gets this warning, so a single match is shown
                    // without it.
                    if (list.size > 1) Text(
                        "${list.size} customers match. Check the name before you pick one.",
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // The more flag is separate from the list size. It tells the agent that
                    // matches exist beyond the ones listed.
                    if (state.more) Text(
                        if (solo) "There are more. Type more of the name, or the whole number."
                        else "There are more. Type the whole number to find the right one.",
                        color = Brand.amber,
                    )
                    AppCard(Modifier.fillMaxWidth()) {
                        // Dividers go only between rows: three matches give two dividers. All rows
                        // are disabled while busy, so a second customer cannot be opened during a
                        // request.
                        list.forEachIndexed { i, c ->
                            FoundRow(c, enabled = !state.busy, remember(onOpen, c) { { onOpen(c.id) } })
                            if (i < list.lastIndex) HorizontalDivider(color = Brand.divider)
                        }
                    }
                }
            }
        } ?: Text(
            if (solo) "Your customers are only on this phone."
            else "You find only your own customers.",
            style = MaterialTheme.typography.bodySmall,
            color = Brand.muted,
        )
    }
}

/**
 * One tappable search result of at least 56dp height. The first line is the name, or "Customer"
 * when it is null, followed by the number text. A second line joins product, order number and
 * status, skipping null or blank ones. For example, product "Loan", no order and status "Open"
 * give "Loan · Open". If all three are blank, the second line is left out.
 */
@Composable
fun FoundRow(c: FoundCustomer, enabled: Boolean, onOpen: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(enabled = enabled, onClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            "${c.name ?: "Customer"} · ${numberText(c.phone, c.phoneLast4)}",
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
        )
        // Product, order and status help tell customers apart.
        listOf(c.product, c.orderNo, c.status).filterNot { it.isNullOrBlank() }
            .joinToString(" · ")
            .let { if (it.isNotEmpty()) Text(it, style = MaterialTheme.typography.bodySmall, color = Brand.muted) }
    }
}

/**
 * The customer page. It shows the lead, optional call and WhatsApp buttons, history and an input
 * area, with a footer save button whose label follows the state.
 */
@Composable
fun CustomerPage(
    s: SearchState,
    card: CustomerCard,
    requestId: String,
    onSave: (String?, String, Instant?, Map<String, FieldInput>) -> Unit,
    onBack: () -> Unit,
    title: String = "Customer called back",
    onCallNow: ((Long) -> Unit)? = null,
    onWhatsApp: ((Long) -> Unit)? = null,
) {
    // While a save is busy the handler stays on and does nothing, so a back press can't leave
    // mid-save.
    BackHandler { if (!s.busy) onBack() }
    // The empty code saves only the note.
    val phase = CallPhase.Result(
        lead = card.lead.copy(results = listOf(ResultOption("", "Note only (nothing changes)")) + card.lead.results),
        clientCallId = requestId, talkSeconds = null, endedAt = null, saving = s.busy, error = s.error,
    )
    val form = rememberResultForm(phase)
    // Without a status ("Note only") or for do-not-call customers only a note is saved.
    val canSaveResult = !card.dnc && form.code != ""
    // For do-not-call customers the code is always sent as "", whatever the form holds. The form's
    // values are read at click time, not when the lambda is built.
    val save = remember(onSave, card, form) {
        { onSave(if (card.dnc) "" else form.code, form.notes, form.callbackAt, form.fieldValues) }
    }
    // The header's Back also does nothing while busy, matching the system back handler above.
    Page(
        header = { SearchHeader(title, "Back") { if (!s.busy) onBack() } },
        footer = {
            s.error?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = Brand.error)
            }
            Button(
                onClick = { save() },
                enabled = !s.busy,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(16.dp),
            ) {
                // Busy outranks error, and error outranks the choice of code. With an error and no
                // save running, the button reads "Retry" even when a status is picked.
                Text(
                    when {
                        s.busy -> "Saving…"
                        s.error != null -> "Retry"
                        canSaveResult -> "Save result"
                        else -> "Save note"
                    },
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        },
    ) {
        // The subtitle shows the current status as "Now: …" when the card has a label, and
        // "Customer" otherwise.
        LeadCard(
            card.lead,
            subtitle = card.statusLabel?.let { "Now: $it" } ?: "Customer"
        )
        // Call and WhatsApp buttons, never for do-not-call customers.
        if (!card.dnc && (onCallNow != null || onWhatsApp != null)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons pass the lead's id, not the id of a search result.
                onCallNow?.let { call ->
                    Button(
                        onClick = remember(call, card) { { call(card.lead.id) } },
                        enabled = !s.busy,
                        modifier = Modifier.weight(1f).height(52.dp),
                        shape = RoundedCornerShape(16.dp),
                    ) {
                        Icon(Icons.Outlined.Phone, contentDescription = null, modifier = Modifier.size(20.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "Call now",
                            style = MaterialTheme.typography.titleSmall,
                            maxLines = 1, softWrap = false,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        )
                    }
                }
                onWhatsApp?.let { send ->
                    OutlinedButton(
                        onClick = remember(send, card) { { send(card.lead.id) } },
                        enabled = !s.busy,
                        modifier = Modifier.weight(1f).height(52.dp),
                        shape = RoundedCornerShape(16.dp),
                    ) {
                        Icon(
                            Whatsapp, contentDescription = null,
                            tint = Brand.onSurface, modifier = Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            "WhatsApp",
                            style = MaterialTheme.typography.titleSmall,
                            maxLines = 1, softWrap = false,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
        // A warning banner explains why only the note field appears below.
        if (card.dnc) {
            Text(
                "Do not call: this customer is on the do-not-call list and stays on it. " +
                    "You can only save a note.",
                style = MaterialTheme.typography.titleSmall,
                color = Brand.amber,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Brand.amberSoft)
                    .padding(14.dp),
            )
        }
        if (card.history.isNotEmpty()) History(card.history)
        // Do-not-call customers get only a plain note, capped at 1000 characters. Longer edits are
        // dropped whole, and no status options are shown.
        if (card.dnc) {
            Text("Note", style = MaterialTheme.typography.titleSmall)
            OutlinedTextField(
                value = form.notes,
                onValueChange = remember(form) { { if (it.length <= ResultRules.NOTES_MAX) form.notes = it } },
                modifier = Modifier.fillMaxWidth(),
                minLines = 2,
            )
        } else {
            // The title changes when a call button is present, and the notes label reads "Note"
            // while note only is selected.
            ResultForm(
                phase,
                form,
                resultTitle = if (onCallNow != null) "Change status or add a note" else "What came of this call?",
                notesLabel = if (form.code == "") "Note" else "Notes (optional)",
            )
        }
    }
}

/**
 * A card listing past results and notes, in the order given.
 */
@Composable
private fun History(history: List<HistoryLine>) {
    AppCard(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Overline("Last results and notes")
            for (h in history) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The heading joins the formatted time, the kind of entry and the result with
                    // " · ", leaving out any that are null. When iso gives no value for h.at, the
                    // time is left out as well.
                    val head = listOfNotNull(
                        iso(h.at)?.let { local(it) }, h.what, h.result,
                    ).joinToString(" · ")
                    Text(head, style = MaterialTheme.typography.bodySmall, color = Brand.muted)
                    // The note appears on its own line under the heading, only when the entry has
                    // one.
                    h.note?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                }
            }
        }
    }
}
