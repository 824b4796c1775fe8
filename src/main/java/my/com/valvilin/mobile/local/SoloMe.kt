/*
 * Bundles a licence id, a name and a sign-in string as one value.
 */
package my.com.valvilin.mobile.local

data class SoloMe(val licenceId: String, val name: String, val signIn: String)
