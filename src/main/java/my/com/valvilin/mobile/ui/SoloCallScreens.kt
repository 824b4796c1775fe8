/*
 * Solo calling on the Home tab: the calling list line, the calling screen of SoloCallViewModel
 * (the Team one, over the phone's Solo file) and the way to Settings. The call screen tells the
 * model while it is on show and while the app is in front, as dialling needs both.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LifecycleResumeEffect
import my.com.valvilin.mobile.CallPhase
import my.com.valvilin.mobile.SoloCallViewModel
import my.com.valvilin.mobile.UiState

/** The Home tab's calling part: what is called, the call screen, and Settings. */
@Composable
fun SoloCalling(call: SoloCallViewModel, onSettings: () -> Unit, onPickList: () -> Unit, onFollowUps: () -> Unit) {
    DisposableEffect(call) {
        call.setShown(true)
        onDispose { call.setShown(false) }
    }
    LifecycleResumeEffect(call) {
        call.setInFront(true)
        onPauseOrDispose { call.setInFront(false) }
    }
    val c by call.calling.collectAsState()
    val state by call.state.collectAsState()
    val phase = (state as? UiState.Home)?.phase
    SoloCallingListLine(
        c, gone = c?.stale == true, nobodyLeft = phase is CallPhase.Waiting && c?.listName != null,
        onAllLists = { call.callList(null) }, onPickList = onPickList, onFollowUps = onFollowUps,
        onGoneSeen = call::listGoneSeen,
    )
    CallingCard(call)
    (state as? UiState.LoadFailed)?.let {
        ErrorText(it.message)
        PrimaryButton("Try again", call::retry)
    }
    TextButton(onSettings, Modifier.fillMaxWidth()) { Text("Settings") }
}
