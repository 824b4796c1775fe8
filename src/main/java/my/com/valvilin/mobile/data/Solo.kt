/*
 * Extension predicates that classify an ApiException by an exact hint match.
 */
package my.com.valvilin.mobile.data

fun ApiException.isSoloDisabled() = hint == "solo_disabled"

fun ApiException.isTeamLogin() = hint == "team_login"

fun ApiException.isNotSolo() = hint == "not_solo"
