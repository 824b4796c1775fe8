/*
 * Robolectric UI tests of the Solo Lists tab behind a seeded licence: making, searching, renaming
 * and deleting lists, and adding customers by hand with duplicate numbers refused. Data goes
 * straight into the backend SoloSeed returns, and one test calls the lists view model to test a
 * refresh overlapping an opened list.
 */
package my.com.valvilin.mobile.solo

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.MainActivity
import my.com.valvilin.mobile.SoloListsViewModel
import my.com.valvilin.mobile.local.NewCustomer
import my.com.valvilin.mobile.solo.SoloSeed.tap
import my.com.valvilin.mobile.solo.SoloSeed.waitFor
import my.com.valvilin.mobile.solo.SoloSeed.waitState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Lists tab, behind a seeded licence. */
@RunWith(RobolectricTestRunner::class)
class SoloListsTabTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Clears before typing so a field reused after an error or a rename starts empty.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).run { performTextClearance(); performTextInput(text) }

    /**
     * Seeds two customers and returns the list id; the waits on home make sure the app has started
     * in Solo before the tab is tapped.
     */
    private fun seedLeads(): Long {
        val lists = SoloSeed.seed().lists
        val id = lists.createList("Leads")
        lists.addCustomer(NewCustomer(id, "Ali", "0123456789"))
        lists.addCustomer(NewCustomer(id, "Siti", "0198765432"))
        // Home: the licence line (the check found no connection) and the backup line.
        compose.waitFor("Check licence now")
        compose.waitFor("No backup yet.")
        compose.tap("Lists")
        return id
    }

    @Test fun listsOpenSearchNewRenameDelete() {
        seedLeads()
        // Two customers, none called, so both are left.
        compose.waitFor("2 customers · 0 called · 2 left")
        // A list opened while a refresh still reads stays open after it.
        val vm = ViewModelProvider(compose.activity)["lists-${Graph.soloRun}", SoloListsViewModel::class.java]
        // refresh returns a job; the list is opened before that job completes, to test the
        // ordering.
        val read = vm.refresh()
        vm.openList(vm.state.value.lists!!.first { it.name == "Leads" })
        compose.waitState { read.isCompleted }
        compose.waitFor("Siti · 0198765432")
        vm.closeList()
        // A name already in use is refused on the dialog.
        compose.tap("New list")
        // The name clash ignores case: leads is refused because Leads exists.
        type("List name", "leads")
        compose.tap("Save")
        compose.waitFor("You already have a list called \"leads\".")
        type("List name", "Walk-ins")
        compose.tap("Save")
        compose.waitFor("List \"Walk-ins\" made.")
        compose.waitFor("0 customers · 0 called · 0 left")
        // Open a list; search it.
        compose.tap("Leads")
        compose.waitFor("Siti · 0198765432")
        type("Search by name or number", "ali")
        // The search filters by name, so the second customer drops out and the first stays.
        compose.waitUntil { compose.onAllNodesWithText("Siti · 0198765432").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Ali · 0123456789").assertExists()
        compose.tap("Rename")
        type("List name", "Hot leads")
        compose.tap("Save")
        compose.waitFor("List renamed.")
        compose.waitFor("Hot leads")
        // Delete says first what it removes.
        compose.tap("Delete")
        compose.waitFor("This removes its 2 customers, with their notes, from this phone. Their 0 calls stay")
        // Two Delete buttons are on screen; the one inside the dialog confirms.
        compose.onNode(hasText("Delete") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.waitFor("List \"Hot leads\" deleted.")
        assertEquals(listOf("Walk-ins"), Graph.soloBackend!!.lists.lists().map { it.name })
    }

    @Test fun addCustomerByHand() {
        seedLeads()
        compose.tap("Add a customer")
        type("Name", "Aina")
        type("Mobile number", "012-345 6789")
        compose.tap("Save")
        // Once formatting is ignored, this number equals the first seeded customer's, so the save
        // is refused.
        compose.waitFor("This number is already on the phone")
        type("Mobile number", "017-222 3333")
        // This saves and keeps the form open for the next entry.
        compose.tap("Save and add another")
        compose.waitFor("Aina added.")
        // The form comes back empty, without the rejected save's error.
        compose.waitUntil { compose.onAllNodesWithText("This number is already on the phone", substring = true).fetchSemanticsNodes().isEmpty() }
        type("Name", "Ben")
        type("Mobile number", "017-222 4444")
        compose.tap("Save")
        compose.waitFor("Ben added.")
        // The two seeded plus the two added make four.
        compose.waitFor("4 customers · 0 called · 4 left")
    }
}
