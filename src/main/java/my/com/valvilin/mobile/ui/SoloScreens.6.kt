/*
 * Builds the Solo app's bottom-tab screen frame and the Home licence notice card, plus a design
 * preview of an RM-to-tokens card. SoloTab gives each tab its label and icon. SoloFrame draws one
 * bar item per tab and only reports taps through onTab, so the caller keeps the selected tab and
 * must pass the new one back in. SoloLicenceLine reads a SoloState.Home and decides whether a
 * notice, a check button and a message appear.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import my.com.valvilin.mobile.R
import my.com.valvilin.mobile.SoloState
import my.com.valvilin.mobile.data.LicenceState

/**
 * Entry order is the left-to-right order of the tab bar, because SoloFrame walks entries in
 * declaration order; icon holds a drawable resource id.
 */
enum class SoloTab(val label: String, val icon: Int) {
    HOME("Home", R.drawable.ic_nav_home),
    PACKS("Catalog", R.drawable.ic_nav_catalog),
    ACTIVATE("Activate", R.drawable.ic_nav_ai),
    LIBRARY("Library", R.drawable.ic_nav_library),
}

/* ─── top-level screen fronts ─────────────────────────────────────────────────────────────────── */

/** Screen frame: the content fills the space above the Solo tab bar pinned at the bottom.
 *  [showTabs] false drops the tab row. */
@Composable
fun SoloFrame(
    tab: SoloTab,
    onTab: (SoloTab) -> Unit,
    showTabs: Boolean,
    content: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        // weight(1f) gives the content all the height left after the divider and bar; with
        // showTabs false the content gets the full height.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) { content() }
        if (showTabs) {
            HorizontalDivider(color = Brand.border)
            NavigationBar(
                containerColor = Brand.card,
                tonalElevation = 0.dp,
                // No system-bar insets on the bar itself.
                windowInsets = WindowInsets(0),
            ) {
                // An item is selected only when it equals tab; a tap calls onTab and nothing else,
                // so the highlight moves only after the caller recomposes with the new tab.
                SoloTab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = t == tab,
                        onClick = { onTab(t) },
                        icon = { Icon(painterResource(t.icon), null, Modifier.size(22.dp)) },
                        label = {
                            Text(
                                t.label,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelSmall.copy(letterSpacing = TextUnit.Unspecified),
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Brand.blue,
                            selectedTextColor = Brand.blue,
                            indicatorColor = Brand.blueSoft,
                            unselectedIconColor = Brand.muted2,
                            unselectedTextColor = Brand.muted2,
                        ),
                    )
                }
            }
        }
    }
}

/* ─── Home ────────────────────────────────────────────────────────────────────────────────────── */

@Composable
fun SoloLicenceLine(s: SoloState.Home, onCheckNow: () -> Unit) {
    // The card is hidden only when the licence is OK and there is no message; OK with a message
    // still shows the card, without a note.
    if (s.licence == LicenceState.OK && s.message == null) return
    // Only DUE and EXPIRED get an explanatory note; every other state, OK included, yields null
    // and skips the note and its 10dp gap.
    val note = when (s.licence) {
        LicenceState.DUE -> "Connect to the internet soon so the app can check your Solo account."
        LicenceState.EXPIRED -> "Connect to the internet to check your licence. Your data stays on this phone."
        else -> null
    }
    AppCard(Modifier.fillMaxWidth()) {
        if (note != null) {
            Text(note, style = MaterialTheme.typography.bodySmall, color = Brand.muted)
            Spacer(Modifier.height(10.dp))
        }
        // The button is always present whenever the card is drawn, whatever the state.
        PillButton("Check licence now", onCheckNow)
        // A non-null message is drawn below the button in green after an 8dp gap; null adds
        // nothing.
        s.message?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, style = MaterialTheme.typography.bodySmall, color = Brand.green)
        }
    }
}

/**
 * Preview only, not called from the other code here; it renders a fixed-text card at 360 by 640 dp
 * on a light background.
 */
@Preview(name = "Token conversion", widthDp = 360, heightDp = 640,
    backgroundColor = 0xFFF4F6FB, showBackground = true)
@Composable
private fun TokenConversionPreview() {
    AppCard(Modifier.fillMaxWidth()) {
        Text("RM to tokens", style = MaterialTheme.typography.labelLarge,
            color = Brand.muted)
        Spacer(Modifier.height(6.dp))
        Text("RM 100 = 1,000,000 tokens", style = MaterialTheme.typography.bodyMedium,
            color = Brand.ink2)
    }
}
