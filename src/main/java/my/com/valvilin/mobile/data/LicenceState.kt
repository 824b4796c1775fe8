/*
 * Three outcomes of the licence gate, returned by LicenceRule.state.
 */
package my.com.valvilin.mobile.data

enum class LicenceState { OK, DUE, EXPIRED }
