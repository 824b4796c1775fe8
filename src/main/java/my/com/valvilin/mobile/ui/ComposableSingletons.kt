/*
 * Holds fixed button contents, each a composable lambda with a RowScope receiver, stored once in
 * an object so every caller reuses the same instance. The first two draw a ChoiceText with a
 * heading, a subtitle and a Brand colour. The rest draw a single Text label.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared button contents for the Solo screens.
 */
internal object ComposableSingletonsSoloScreensKt {
 /**
  * Gets Brand.card, while the Solo choice below gets Brand.blue.
  */
 internal val `lambda$1136528299`: @Composable RowScope.() -> Unit = { 
  ChoiceText(
    "With my team",
    "Company code and login from your team leader",
    Brand.card
    )
 }

 internal val `lambda$1745126445`: @Composable RowScope.() -> Unit = { 
  ChoiceText(
    "On my own (Solo)",
    "Your Solo account from A&Z",
    Brand.blue
    )
 }

 internal val `lambda$_1178369692`: @Composable RowScope.() -> Unit = { 
  Text("Not Solo? Change") 
 }

 internal val `lambda$1689131204`: @Composable RowScope.() -> Unit = { 
  Text("Log out") 
 }

 internal val `lambda$1812875320`: @Composable RowScope.() -> Unit = { 
  Text("Log out") 
 }

 internal val `lambda$772273805`: @Composable RowScope.() -> Unit = { 
  Text("Add one") 
 }

 /**
  * With softWrap off and maxLines 1, the label stays on one line, and Text's default overflow
  * clips any extra width instead of wrapping.
  */
 internal val `lambda$_744735541`: @Composable RowScope.() -> Unit = { 
  Text("From contacts", softWrap = false, maxLines = 1) 
 }

 internal val `lambda$1575220020`: @Composable RowScope.() -> Unit = { 
  Text("Import file (CSV or Excel)") 
 }

 internal val `lambda$_909724366`: @Composable RowScope.() -> Unit = { 
  Text("Restore a backup") 
 }

 internal val `lambda$_1800619861`: @Composable RowScope.() -> Unit = { 
  Text("OK") 
 }

 internal val `lambda$396937692`: @Composable RowScope.() -> Unit = { 
  Text("Call all lists") 
 }

 internal val `lambda$1478995923`: @Composable RowScope.() -> Unit = { 
  Text("Pick another list") 
 }
}
