/*
 * Extension predicates that classify an ApiException by an exact hint match.
 */
package my.com.valvilin.mobile.data

val ApiException.isSoloDisabled: Boolean get() = hint == "solo_disabled"

val ApiException.isTeamLogin: Boolean get() = hint == "team_login"

val ApiException.isNotSolo: Boolean get() = hint == "not_solo"
