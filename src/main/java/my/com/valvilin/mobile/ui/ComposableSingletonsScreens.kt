/*
 * Holds fixed Compose UI fragments (labels, titles, a menu icon, an empty slot and one two-line
 * info block) as values of composable function types inside a singleton object. Because the
 * object's vals are created once, each fragment is one shared instance that any caller can pass
 * into a composable slot. None of them take parameters or read state, so their output never
 * changes between recompositions. A receiver of RowScope or ColumnScope only decides which kind of
 * slot a value fits; the bodies do not call any scope-specific modifiers.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import my.com.valvilin.mobile.R

/** Shared, non-capturing composable contents (labels, titles, icons) used by the screens. */
object ComposableSingletonsScreensKt {
    /**
     * Emits two Text nodes with no layout of their own, so the caller's container decides how the
     * heading and the message are arranged. The heading uses headlineMedium and the message uses
     * the default text style.
     */
    internal val notConfiguredMessage: @Composable () -> Unit = {
        Text(text = "Cepat Call", style = MaterialTheme.typography.headlineMedium)
        Text(text = "This build has no server address. Ask Example Co for the right app version.")
    }

    /**
     * With a RowScope receiver this fits slots that expect RowScope content, such as a Material3
     * button's content. It adds only the label, so colours and click handling come from the
     * caller.
     */
    internal val notWithTeamChange: @Composable RowScope.() -> Unit = {
        Text(
            text = "Not with a team? Change",
        )
    }


    internal val retry: @Composable RowScope.() -> Unit = {
        Text(
            text = "Retry",
        )
    }


    /**
     * This is one of three separate "Log out" values, here, passwordLogOut and menuLogOut,
     * so editing one leaves the others unchanged. menuLogOut has no receiver, so it fits a
     * different kind of slot.
     */
    internal val loadFailedLogOut: @Composable RowScope.() -> Unit = {
        Text(
            text = "Log out",
        )
    }


    /**
     * Plain label content with no receiver, suited to slots typed () -> Unit such as a text field
     * label.
     */
    internal val currentPasswordLabel: @Composable () -> Unit = {
        Text(
            text = "Current (temporary) password",
        )
    }


    internal val newPasswordLabel: @Composable () -> Unit = {
        Text(
            text = "New password",
        )
    }


    internal val newPasswordAgainLabel: @Composable () -> Unit = {
        Text(
            text = "New password again",
        )
    }


    internal val passwordLogOut: @Composable RowScope.() -> Unit = {
        Text(
            text = "Log out",
        )
    }


    internal val callLogNoticeTitle: @Composable () -> Unit = {
        Text(
            text = "Call logs not allowed",
        )
    }


    /**
     * All of the explanation sits in one literal, including the escaped quotes and the settings
     * path. If the permission name or the menu path in the system settings changes, this text must
     * be edited by hand.
     */
    internal val callLogNoticeText: @Composable () -> Unit = {
        Text(
            text = "Your company removes work calls from the phone's call log. Without the \"Call logs\" permission the calls stay in the log and the web shows \"Removed from phone: no\". You can still call. To allow it: Settings > Apps > Cepat Call > Permissions > Call logs.",
        )
    }


    internal val callLogNoticeOk: @Composable RowScope.() -> Unit = {
        Text(
            text = "OK",
        )
    }


    internal val permissionTitle: @Composable () -> Unit = {
        Text(
            text = "Permission needed",
        )
    }


    internal val permissionOk: @Composable RowScope.() -> Unit = {
        Text(
            text = "OK",
        )
    }


    internal val simAskTitle: @Composable () -> Unit = {
        Text(
            text = "Which SIM for work calls?",
        )
    }


    internal val simAskCancel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
        )
    }


    /**
     * The body is empty, so invoking this value draws nothing. It can fill a required slot when
     * nothing should appear there.
     */
    internal val simAskEmptyConfirm: @Composable () -> Unit = {
    }


    internal val callingPause: @Composable RowScope.() -> Unit = {
        Text(
            text = "Pause",
        )
    }


    /**
     * This is the only button label here with an explicit style. titleMedium makes "Start calling"
     * larger than the default-styled labels such as "Pause".
     */
    internal val startCalling: @Composable RowScope.() -> Unit = {
        Text(
            text = "Start calling",
            style = MaterialTheme.typography.titleMedium,
        )
    }


    internal val pause: @Composable RowScope.() -> Unit = {
        Text(
            text = "Pause",
        )
    }


    internal val setupSimTitle: @Composable () -> Unit = {
        Text(
            text = "SIM for work calls",
        )
    }


    internal val close: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close",
        )
    }


    /**
     * painterResource loads the drawable R.drawable.ic_menu, and tint recolours it with
     * Brand.navy. contentDescription "Menu" is the text that accessibility services read for the
     * icon.
     */
    internal val menuIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_menu),
            contentDescription = "Menu",
            tint = Brand.navy,
        )
    }


    internal val menuSearchCustomer: @Composable () -> Unit = {
        Text(
            text = "Search customer",
        )
    }


    internal val menuPhoneSetup: @Composable () -> Unit = {
        Text(
            text = "Phone setup",
        )
    }


    internal val menuSimForWorkCalls: @Composable () -> Unit = {
        Text(
            text = "SIM for work calls",
        )
    }


    internal val askWhichWhatsApp: @Composable () -> Unit = {
        Text(
            text = "Ask which WhatsApp",
        )
    }


    internal val menuSettings: @Composable () -> Unit = {
        Text(
            text = "Settings",
        )
    }


    internal val menuLogOut: @Composable () -> Unit = {
        Text(
            text = "Log out",
        )
    }


    /**
     * The version is a literal rather than a value read from the build, so it has to be updated by
     * hand to match each release. bodySmall keeps it less prominent than the menu entries.
     */
    internal val menuVersion: @Composable () -> Unit = {
        Text(
            text = "Version 1.0.0",
            style = MaterialTheme.typography.bodySmall,
        )
    }


    internal val checkAgainNow: @Composable RowScope.() -> Unit = {
        Text(
            text = "Check again now",
        )
    }


    /**
     * Although its receiver is ColumnScope, this value nests its own Column. The inner Column adds
     * 20.dp padding on every side and a 4.dp gap between its two texts, on top of any padding the
     * outer container applies.
     */
    internal val onThePhoneCard: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = "On the phone",
                style = MaterialTheme.typography.titleMedium,
            )
            // The second line takes its colour from Brand.muted, which sets it apart from the
            // titleMedium heading above it.
            Text(
                text = "The phone's call screen is open. After hanging up you come back here to save the result.",
                color = Brand.muted,
            )
        }
    }


    /**
     * Only the label text lives here; working out the actual time for "In 1 hour" or "Tomorrow
     * 10:00" is left to the caller.
     */
    internal val inOneHour: @Composable RowScope.() -> Unit = {
        Text(
            text = "In 1 hour",
        )
    }


    internal val tomorrowAtTen: @Composable RowScope.() -> Unit = {
        Text(
            text = "Tomorrow 10:00",
        )
    }


    /**
     * "Pick…" with an ellipsis and "Pick" (pickTime) are separate values. Keep both if the two
     * buttons need to stay distinct.
     */
    internal val pickCallback: @Composable RowScope.() -> Unit = {
        Text(
            text = "Pick…",
        )
    }


    internal val pickTime: @Composable RowScope.() -> Unit = {
        Text(
            text = "Pick",
        )
    }


    internal val clearCallback: @Composable RowScope.() -> Unit = {
        Text(
            text = "Clear",
        )
    }


    internal val whatsAppAskTitle: @Composable () -> Unit = {
        Text(
            text = "Open the chat in",
        )
    }


    /**
     * Another empty body that renders nothing. It is a separate instance from simAskEmptyConfirm.
     */
    internal val whatsAppAskEmptyConfirm: @Composable () -> Unit = {
    }


    internal val whatsAppAskCancel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
        )
    }


    internal val pauseDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Pause: why?",
        )
    }


    /**
     * Only the label wording asks for no customer details. Nothing in this value limits or checks
     * what the user types.
     */
    internal val pauseNoteLabel: @Composable () -> Unit = {
        Text(
            text = "Short note (no customer details)",
        )
    }


    /**
     * "Pause" is defined three times, here, callingPause and pause, each as its own RowScope
     * value.
     */
    internal val pauseDialogConfirm: @Composable RowScope.() -> Unit = {
        Text(
            text = "Pause",
        )
    }


    internal val pauseDialogCancel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
        )
    }


    internal val needsAttentionTitle: @Composable () -> Unit = {
        Text(
            text = "Needs your attention",
        )
    }


    internal val tryAgain: @Composable RowScope.() -> Unit = {
        Text(
            text = "Try again",
        )
    }


    internal val enterResultAgain: @Composable RowScope.() -> Unit = {
        Text(
            text = "Enter the result again",
        )
    }


    internal val attentionClose: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close",
        )
    }


    internal val openSettings: @Composable RowScope.() -> Unit = {
        Text(
            text = "Open settings",
        )
    }


    internal val makerStepDone: @Composable RowScope.() -> Unit = {
        Text(
            text = "Done",
        )
    }


    internal val laterAskTomorrow: @Composable RowScope.() -> Unit = {
        Text(
            text = "Later (ask again tomorrow)",
        )
    }


    internal val download: @Composable RowScope.() -> Unit = {
        Text(
            text = "Download",
        )
    }


    internal val later: @Composable RowScope.() -> Unit = {
        Text(
            text = "Later",
        )
    }


    internal val downloadUpdate: @Composable RowScope.() -> Unit = {
        Text(
            text = "Download update",
        )
    }


    /**
     * The label contains a literal en dash, so the source file must stay in an encoding such as
     * UTF-8 that keeps that character.
     */
    internal val updatedCheckAgain: @Composable RowScope.() -> Unit = {
        Text(
            text = "I've updated – check again",
        )
    }
}
