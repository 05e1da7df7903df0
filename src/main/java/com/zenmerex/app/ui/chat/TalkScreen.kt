/*
 * Builds the talk-mode settings sheet. Each row shows a value the caller passes in, and any change
 * goes straight to the matching Talk setter, so the sheet keeps no copy of those settings and
 * relies on the caller to recompose with the new values. Its only local state is whether the
 * presence page is open. Leaving devices, screens or prefs null removes the row that depends on
 * it.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.core.voice.TalkAudio
import com.zenmerex.app.core.voice.TalkFillers
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.settings.PresencePageSheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun setTalkMuted(talk: Talk, micMuted: State<Boolean>) {
    talk.setMuted(!micMuted.value)
}

private fun applyTalkRemedy(
    talk: Talk,
    scope: CoroutineScope,
    onTalkGone: () -> Unit,
) {
    talk.applyRemedy { launchTalkRemedy(scope, onTalkGone) }
}

private fun launchTalkRemedy(
    scope: CoroutineScope,
    onTalkGone: () -> Unit,
) {
    scope.launch {
        onTalkGone()
    }
}

/**
 * Talk-only settings sheet. The presence page opens over it, but only when
 * [prefs] is available.
 */
@Composable
private fun TalkSettingsSheet(
    talk: Talk,
    fillers: TalkFillers,
    bargeIn: Boolean,
    mic: TalkAudio.MicMode,
    echoCanceller: Boolean,
    endSilence: Int,
    continueWindow: Int?,
    heard: String,
    voice: String,
    thinking: @Composable () -> Unit,
    notice: String?,
    screens: Pair<Boolean, (Boolean) -> Unit>? = null,
    whole: WholeScreenChoice? = null,
    platform: ChatPlatform? = null,
    devices: TalkDeviceChoice? = null,
    echoOn: Boolean? = null,
    prefs: AppPrefs? = null,
    client: HappierClient? = null,
    onDismiss: () -> Unit,
) {
    // Remembered across recompositions. The presence row sets it, and the presence page's dismiss
    // callback clears it.
    var showPresence by remember { mutableStateOf(false) }
    // Prefs is checked again here, so a page that was already opened is not shown if prefs later
    // becomes null.
    if (showPresence && prefs != null) {
        PresencePageSheet(client, prefs) { showPresence = false }
    }
    AdaptiveSheet(onDismiss = onDismiss) {
        notice?.let { SmallNote(it) }
        // The toggle sends the opposite of the bargeIn value it was given, so it flips correctly
        // only if the caller passes the updated value back.
        BargeInRow(on = bargeIn) { talk.setBargeIn(!bargeIn) }
        thinking()
        if (devices != null) {
            TalkDeviceRows(devices)
        }
        FreshAfterRow(window = continueWindow) { talk.setContinueWindow(it) }
        if (screens != null) {
            // Both the state and the change handler come from the screens pair, so screen sharing
            // does not go through Talk.
            ScreenShareRow(
                on = screens.first,
                onChange = screens.second,
                whole = whole,
                platform = platform,
            )
        }
        // Heard and voice are only displayed, and no callback is wired for them.
        HearingRow(heard = heard)
        VoiceRow(voice = voice)
        // Unlike barge-in, the filler, mic, echo and end-silence rows pass the row's chosen value
        // to Talk unchanged.
        FillerRow(value = fillers) { talk.setFillers(it) }
        TalkMicRow(value = mic, echoOn = echoOn) { talk.setMic(it) }
        MainAecRow(on = echoCanceller) { talk.setEchoCanceller(it) }
        if (prefs != null) {
            PresenceRow(onOpen = { showPresence = true })
        }
        EndSilenceRow(ms = endSilence) { talk.setEndSilence(it) }
    }
}
