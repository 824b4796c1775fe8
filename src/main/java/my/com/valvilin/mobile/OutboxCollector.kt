/*
 * Watches outbox item lists and, for the newest saved result marked for WhatsApp, asks the model
 * to open WhatsApp with its client call id.
 */
package my.com.valvilin.mobile

import kotlinx.coroutines.flow.FlowCollector
import my.com.valvilin.mobile.local.Outbox
import my.com.valvilin.mobile.rules.CallScreenRules

// When the rules allow it, opens WhatsApp for the latest saved result that asked for it.
internal class OutboxCollector(private val model: AppViewModel) : FlowCollector<List<Outbox.Item>> {
    override suspend fun emit(value: List<Outbox.Item>) {
        // The gate depends on model.solo and the active flag; when it refuses, the whole list is
        // ignored.
        if (!CallScreenRules.opensWhatsAppWhenSent(model.solo, model.active())) return
        // Scans from the end, so with two matching items the later one wins; an item whose payload
        // is null never matches.
        val reply = value.lastOrNull { item -> item.kind == "save_result" && model.payloadOf(item)?.whatsapp == true } ?: return
        model.openWhatsApp(reply.clientCallId)
    }
}
