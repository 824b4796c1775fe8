package my.com.valvilin.mobile.solosettings

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import my.com.valvilin.mobile.MainActivity
import my.com.valvilin.mobile.solo.SoloSeed
import my.com.valvilin.mobile.solo.SoloSeed.waitFor
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DbgTest {
    @get:Rule val ui = createAndroidComposeRule<MainActivity>()
    @Test fun dbg() {
        SoloSeed.seed()
        ui.waitFor("Settings")
        ui.onAllNodesWithText("Settings")[0].performClick()
        ui.waitFor("Save calling rules")
        ui.onAllNodesWithText("Call results")[0].performScrollTo().performClick()
        ui.waitFor("Appointment set")
        ui.onAllNodesWithText("Appointment set")[0].performClick()
        println("DBG clicked")
        ui.waitFor("Rename result")
        println("DBG shown")
        println("DBG3")
    }
}
