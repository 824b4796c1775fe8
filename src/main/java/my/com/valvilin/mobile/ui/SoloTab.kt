/*
 * Fixes the five tabs in declaration order, pairing each display label with the drawable resource
 * id of its icon.
 */
package my.com.valvilin.mobile.ui

import my.com.valvilin.mobile.R

/** The 5 tabs, each with a label and an icon. */
enum class SoloTab(val label: String, val icon: Int) {
    HOME("Home", R.drawable.ic_home),
    LISTS("Lists", R.drawable.ic_list),
    FOLLOW_UPS("Follow-ups", R.drawable.ic_bell),
    CALLS("My calls", R.drawable.ic_clock),
    REPORT("My report", R.drawable.ic_chart),
}
