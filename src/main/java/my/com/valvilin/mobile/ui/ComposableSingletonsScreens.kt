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
    internal val `lambda$-624504818`: @Composable () -> Unit = {
        Text(text = "Cepat Call", style = MaterialTheme.typography.headlineMedium)
        Text(text = "This build has no server address. Ask Example Co for the right app version.")
    }

    /**
     * With a RowScope receiver this fits slots that expect RowScope content, such as a Material3
     * button's content. It adds only the label, so colours and click handling come from the
     * caller.
     */
    internal val `lambda$-2085568936`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Not with a team? Change",
        )
    }


    internal val `lambda$-791438617`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Retry",
        )
    }


    /**
     * This is one of three separate "Log out" values, here and at 67 and 207, so editing one
     * leaves the others unchanged. The one at 207 has no receiver, so it fits a different kind of
     * slot.
     */
    internal val `lambda$1922439930`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Log out",
        )
    }


    /**
     * Plain label content with no receiver, suited to slots typed () -> Unit such as a text field
     * label.
     */
    internal val `lambda$-249255697`: @Composable () -> Unit = {
        Text(
            text = "Current (temporary) password",
        )
    }


    internal val `lambda$-258612442`: @Composable () -> Unit = {
        Text(
            text = "New password",
        )
    }


    internal val `lambda$-1143348249`: @Composable () -> Unit = {
        Text(
            text = "New password again",
        )
    }


    internal val `lambda$-1613841006`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Log out",
        )
    }


    internal val `lambda$-1059535400`: @Composable () -> Unit = {
        Text(
            text = "Call logs not allowed",
        )
    }


    /**
     * All of the explanation sits in one literal, including the escaped quotes and the settings
     * path. If the permission name or the menu path in the system settings changes, this text must
     * be edited by hand.
     */
    internal val `lambda$-1351921225`: @Composable () -> Unit = {
        Text(
            text = "Your company removes work calls from the phone's call log. Without the \"Call logs\" permission the calls stay in the log and the web shows \"Removed from phone: no\". You can still call. To allow it: Settings > Apps > Cepat Call > Permissions > Call logs.",
        )
    }


    internal val `lambda$-490344641`: @Composable RowScope.() -> Unit = {
        Text(
            text = "OK",
        )
    }


    internal val `lambda$1686483031`: @Composable () -> Unit = {
        Text(
            text = "Permission needed",
        )
    }


    internal val `lambda$2054638736`: @Composable RowScope.() -> Unit = {
        Text(
            text = "OK",
        )
    }


    internal val `lambda$-181082981`: @Composable () -> Unit = {
        Text(
            text = "Which SIM for work calls?",
        )
    }


    internal val `lambda$835665494`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
        )
    }


    /**
     * The body is empty, so invoking this value draws nothing. It can fill a required slot when
     * nothing should appear there.
     */
    internal val `lambda$-1478268521`: @Composable () -> Unit = {
    }


    internal val `lambda$-348416797`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Pause",
        )
    }


    /**
     * This is the only button label here with an explicit style. titleMedium makes "Start calling"
     * larger than the default-styled labels such as "Pause".
     */
    internal val `lambda$2107949025`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Start calling",
            style = MaterialTheme.typography.titleMedium,
        )
    }


    internal val `lambda$-695548285`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Pause",
        )
    }


    internal val `lambda$-427721536`: @Composable () -> Unit = {
        Text(
            text = "SIM for work calls",
        )
    }


    internal val `lambda$2140765305`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close",
        )
    }


    /**
     * painterResource loads the drawable R.drawable.ic_menu, and tint recolours it with
     * Brand.navy. contentDescription "Menu" is the text that accessibility services read for the
     * icon.
     */
    internal val `lambda$1540110576`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_menu),
            contentDescription = "Menu",
            tint = Brand.navy,
        )
    }


    internal val `lambda$-658183828`: @Composable () -> Unit = {
        Text(
            text = "Search customer",
        )
    }


    internal val `lambda$-212564907`: @Composable () -> Unit = {
        Text(
            text = "Phone setup",
        )
    }


    internal val `lambda$-1571014956`: @Composable () -> Unit = {
        Text(
            text = "SIM for work calls",
        )
    }


    internal val `lambda$-1269950531`: @Composable () -> Unit = {
        Text(
            text = "Ask which WhatsApp",
        )
    }


    internal val `lambda$538323228`: @Composable () -> Unit = {
        Text(
            text = "Settings",
        )
    }


    internal val `lambda$1133749008`: @Composable () -> Unit = {
        Text(
            text = "Log out",
        )
    }


    /**
     * The version is a literal rather than a value read from the build, so it has to be updated by
     * hand to match each release. bodySmall keeps it less prominent than the menu entries.
     */
    internal val `lambda$-1352944529`: @Composable () -> Unit = {
        Text(
            text = "Version 1.0.0",
            style = MaterialTheme.typography.bodySmall,
        )
    }


    internal val `lambda$329122670`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Check again now",
        )
    }


    /**
     * Although its receiver is ColumnScope, this value nests its own Column. The inner Column adds
     * 20.dp padding on every side and a 4.dp gap between its two texts, on top of any padding the
     * outer container applies.
     */
    internal val `lambda$639388681`: @Composable ColumnScope.() -> Unit = {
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
    internal val `lambda$-1247123619`: @Composable RowScope.() -> Unit = {
        Text(
            text = "In 1 hour",
        )
    }


    internal val `lambda$1983068166`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Tomorrow 10:00",
        )
    }


    /**
     * "Pick…" with an ellipsis and "Pick" at 267 are separate values. Keep both if the two buttons
     * need to stay distinct.
     */
    internal val `lambda$1298837861`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Pick…",
        )
    }


    internal val `lambda$-23103413`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Pick",
        )
    }


    internal val `lambda$1269483697`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Clear",
        )
    }


    internal val `lambda$-1496431553`: @Composable () -> Unit = {
        Text(
            text = "Open the chat in",
        )
    }


    /**
     * Another empty body that renders nothing. It is a separate instance from the one at 123.
     */
    internal val `lambda$-326888253`: @Composable () -> Unit = {
    }


    internal val `lambda$-1512012444`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
        )
    }


    internal val `lambda$1710106477`: @Composable () -> Unit = {
        Text(
            text = "Pause: why?",
        )
    }


    /**
     * Only the label wording asks for no customer details. Nothing in this value limits or checks
     * what the user types.
     */
    internal val `lambda$-764701974`: @Composable () -> Unit = {
        Text(
            text = "Short note (no customer details)",
        )
    }


    /**
     * "Pause" is defined three times, here and at 127 and 142, each as its own RowScope value.
     */
    internal val `lambda$1891156244`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Pause",
        )
    }


    internal val `lambda$-401924782`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
        )
    }


    internal val `lambda$-2125335296`: @Composable () -> Unit = {
        Text(
            text = "Needs your attention",
        )
    }


    internal val `lambda$367415933`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Try again",
        )
    }


    internal val `lambda$2114837463`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Enter the result again",
        )
    }


    internal val `lambda$1698346297`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close",
        )
    }


    internal val `lambda$-4634867`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Open settings",
        )
    }


    internal val `lambda$1883185136`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Done",
        )
    }


    internal val `lambda$-1375233971`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Later (ask again tomorrow)",
        )
    }


    internal val `lambda$-52909373`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Download",
        )
    }


    internal val `lambda$-177477226`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Later",
        )
    }


    internal val `lambda$-1673807662`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Download update",
        )
    }


    /**
     * The label contains a literal en dash, so the source file must stay in an encoding such as
     * UTF-8 that keeps that character.
     */
    internal val `lambda$424373076`: @Composable RowScope.() -> Unit = {
        Text(
            text = "I've updated – check again",
        )
    }
}
