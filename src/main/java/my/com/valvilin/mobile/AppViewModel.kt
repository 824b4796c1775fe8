/*
 * Replaces stale lead copies in call phases and open search cards, but only when ids match and
 * nothing is saving or busy.
 */
package my.com.valvilin.mobile

import my.com.valvilin.mobile.data.CustomerCard
import my.com.valvilin.mobile.data.Lead

/**
 * Swaps in a fresh copy of the lead when the phase holds the same lead.
 * A result that is being saved is left as it is.
 */
fun CallPhase.withFreshLead(fresh: Lead): CallPhase = when (this) {
    is CallPhase.Offer -> if (lead.id == fresh.id) copy(fresh) else this
    is CallPhase.Dialling -> if (lead.id == fresh.id) copy(fresh) else this
    is CallPhase.OnCall -> if (lead.id == fresh.id) copy(fresh) else this
    is CallPhase.Result -> if (lead.id == fresh.id && !saving) copy(fresh) else this
    else -> this
}

/** Same, for a card open on screen. */
fun SearchState.withFreshCard(fresh: CustomerCard): SearchState {
    // With no card open, the state is returned unchanged.
    val mine = card?.lead ?: return this
    // Example: card lead id 7, fresh id 7, not busy, takes the fresh card.
    return if (mine.id == fresh.lead.id && !busy) copy(card = fresh) else this
}
