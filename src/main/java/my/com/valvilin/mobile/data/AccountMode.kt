/*
 * Account modes; AccountChoice.parse matches stored text against these exact names.
 */
package my.com.valvilin.mobile.data

enum class AccountMode { TEAM, SOLO }
