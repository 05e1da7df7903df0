/*
 * Hosts the talk settings in an adaptive sheet. It hands the values the talk page already
 * collected to TalkSettingsSheetBody under that body's own parameter names. It also owns the flag
 * that opens the on-screen presence sheet from a row inside the body.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.core.voice.TalkAudio
import com.zenmerex.app.core.voice.TalkFillers
import com.zenmerex.app.core.voice.VoiceBarge
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.settings.PresencePageSheet

/**
 * The talk's settings in a sheet over the talk page ([TalkSettingsSheetBody]); the assistant's on-screen look opens
 * over it, but only with [prefs].
 */
@Composable
internal fun TalkSettingsSheet(
    talk: Talk,
    fillers: TalkFillers,
    bargeIn: Boolean,
    mic: TalkAudio.MicMode,
    echoCanceller: Boolean,
    endSilence: Int,
    continueWindow: Int?,
    heard: String?,
    voice: String?,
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
    // Remembered without a key, so the flag survives recomposition. The body sets it to true
    // through its presence row, and the presence sheet's dismiss callback sets it back to false.
    val presence = remember { mutableStateOf(false) }
    if (presence.value && prefs != null) PresencePageSheet(client, prefs) { presence.value = false }
    val voiceBarge by talk.voiceBarge.collectAsState()
    AdaptiveSheet(onDismiss = onDismiss) {
        // noVoiceprint is true exactly when barge is limited to taps. heard and voice become the
        // two last lines. echoOn serves both as devicesOn and as the echo state the voice group
        // reports.
        TalkSettingsSheetBody(notice, talk, prefs, noVoiceprint = voiceBarge == VoiceBarge.Tap, extraContent = thinking,
            devicesChoice = devices, continuesMs = continueWindow, screenShare = screens, platform = platform,
            lastLine = heard, lastLineTwo = voice, fillers = fillers, mode = mic, devicesOn = echoOn,
            voiceBargeAvailable = bargeIn, overlaySettingsOpen = presence, endSilenceMs = endSilence, whole = whole)
    }
}
