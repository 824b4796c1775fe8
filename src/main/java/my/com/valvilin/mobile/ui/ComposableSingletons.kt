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
 internal val withMyTeamChoice: @Composable RowScope.() -> Unit = { 
  ChoiceText(
    "With my team",
    "Company code and login from your team leader",
    Brand.card
    )
 }

 internal val onMyOwnChoice: @Composable RowScope.() -> Unit = { 
  ChoiceText(
    "On my own (Solo)",
    "Your Solo account from A&Z",
    Brand.blue
    )
 }

 internal val notSoloChange: @Composable RowScope.() -> Unit = { 
  Text("Not Solo? Change") 
 }

 internal val passwordLogOut: @Composable RowScope.() -> Unit = { 
  Text("Log out") 
 }

 internal val logOut: @Composable RowScope.() -> Unit = { 
  Text("Log out") 
 }

 internal val addOne: @Composable RowScope.() -> Unit = { 
  Text("Add one") 
 }

 /**
  * With softWrap off and maxLines 1, the label stays on one line, and Text's default overflow
  * clips any extra width instead of wrapping.
  */
 internal val fromContacts: @Composable RowScope.() -> Unit = { 
  Text("From contacts", softWrap = false, maxLines = 1) 
 }

 internal val importFile: @Composable RowScope.() -> Unit = { 
  Text("Import file (CSV or Excel)") 
 }

 internal val restoreBackup: @Composable RowScope.() -> Unit = { 
  Text("Restore a backup") 
 }

 internal val listGoneOk: @Composable RowScope.() -> Unit = { 
  Text("OK") 
 }

 internal val callAllLists: @Composable RowScope.() -> Unit = { 
  Text("Call all lists") 
 }

 internal val pickAnotherList: @Composable RowScope.() -> Unit = { 
  Text("Pick another list") 
 }
}
