/*
 * Renders a live voice conversation with the machine from the state flows of one Talk object: a
 * header, a tappable face, status captions, a scrolling transcript, and at the bottom either a
 * mute toggle or remedy and exit buttons. User actions go back into Talk through stopSpeaking,
 * setMuted and applyRemedy, and out to the caller through onClose, onBack and onRemedy. A local
 * showSettings flag opens TalkSettingsSheet, which receives the values collected at the top. The
 * sheet only appears while sheetVisible is true, and a LaunchedEffect clears the flag once
 * sheetVisible turns false.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.core.voice.MachineVoices
import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.core.voice.VoiceBarge
import com.zenmerex.app.ui.common.AppChip
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.TextButton
import kotlinx.coroutines.launch

/**
 * Only talk, title, avatar, onClose and deviceChoice are required. Each nullable or defaulted
 * parameter switches off its own piece of UI when left out: a null onBack hides the back arrow, a
 * null choice hides the fullscreen chip, and a null prefs hides the only-me explanation and skips
 * recording the interrupt.
 */
@Composable
fun TalkScreen(talk: Talk,
               title: String,
               avatar: String?,
               onClose: () -> Unit,
               deviceChoice: TalkDeviceChoice?,
               onBack: (() -> Unit)? = null,
               platform: ChatPlatform? = null,
               choice: WholeScreenChoice? = null,
               screens: Pair<Boolean, (Boolean) -> Unit>? = null,
               thinking: @Composable () -> Unit = {},
               sheetVisible: Boolean = true,
               onRemedy: () -> Unit = {},
               hint: String? = null,
               prefs: AppPrefs? = null,
               client: HappierClient? = null) {
    // Each collectAsState subscribes for as long as this composable stays composed, and any
    // emission recomposes the screen. Names differ from their sources: error reads notice,
    // autoGain reads echoCanceller and threshold reads continueWindow. These values go
    // positionally into TalkSettingsSheet at the end, so their order there matters.
    val phase by talk.phase.collectAsState()
    val lines by talk.lines.collectAsState()
    val error by talk.notice.collectAsState()
    val outputName by talk.voice.collectAsState()
    val inputName by talk.heard.collectAsState()
    val audioInfo by talk.info.collectAsState()
    val fillers by talk.fillers.collectAsState()
    val bargeIn by talk.bargeIn.collectAsState()
    val micMode by talk.mic.collectAsState()
    val autoGain by talk.echoCanceller.collectAsState()
    val silenceMs by talk.endSilence.collectAsState()
    val threshold by talk.continueWindow.collectAsState()
    val manualThreshold by talk.continues.collectAsState()
    val remedy by talk.remedy.collectAsState()
    val micMuted by talk.muted.collectAsState()
    // showSettings survives recomposition but belongs to this composition only; it is set by the
    // settings button and cleared by the sheet's dismiss lambda or the effect below.
    var showSettings by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // The edges glow while the machine speaks or hears.
    val pulse = MaterialTheme.colorScheme.primary.copy(
        alpha = if (phase == MachineTalk.Phase.Speaking || phase == MachineTalk.Phase.Hearing) 0.22f else 0f,
    )

    // The background is painted twice: first the solid surface, then a vertical gradient with four
    // evenly spaced stops (pulse, transparent, transparent, pulse). The glow therefore fades from
    // each edge to nothing by a third of the height, and vanishes entirely when pulse alpha is 0.
    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)
            .background(Brush.verticalGradient(listOf(pulse, Color.Transparent, Color.Transparent, pulse))),
    ) {
        // safeDrawingPadding keeps the content clear of system bars and display cutouts, while the
        // glow behind it still reaches the edges.
        Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // live is false only in Unavailable and Ended. It gates the back and settings buttons,
            // the captions and the mute row, whereas the close button is always shown.
            val live = phase != MachineTalk.Phase.Unavailable && phase != MachineTalk.Phase.Ended
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The back arrow needs both a live call and a caller-supplied onBack.
                if (live && onBack != null) {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "К списку") }
                }
                AppText(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // settings open
                if (live) {
                    IconButton(onClick = { showSettings = true }) { Icon(Icons.Outlined.Settings, "Аудио") }
                }
                IconButton(onClick = onClose) { Icon(Icons.Outlined.Close, "Закрыть") }
            }
            Spacer(Modifier.height(8.dp))

            val voiceSounds by talk.voiceSounds.collectAsState()
            // talking is true while the phase is Speaking, or whenever voiceSounds is true even in
            // another phase, but never once the call is not live. It enables the face click and
            // the tap-to-interrupt hint.
            val talking = (phase == MachineTalk.Phase.Speaking || voiceSounds) && live
            // Tapping the face interrupts the answer.
            Box(Modifier.clip(CircleShape).clickable(enabled = talking, onClickLabel = "Перебить ответ") {
                // The interrupt is recorded in prefs only after speech is stopped, and only when
                // prefs was passed.
                talk.stopSpeaking()
                if (prefs != null) prefs.talkInterruptLearned()
            }) {
                TalkFace(title, avatar, phase, 150.dp)
            }
            // The muted caption replaces the phase title only while live; after the call ends,
            // phaseTitle shows even if the mic stayed muted.
            val caption = if (micMuted && live) "Микрофон выключен" else phaseTitle(phase)
            AppText(caption, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)

            val listensToMe by talk.listensToMe.collectAsState()
            // listensToMe is compared with true and false explicitly, so a null value shows
            // neither this line nor the explanation below.
            if (listensToMe == true && live) {
                AppText("Слушаю только ваш голос", Modifier.padding(top = 2.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            val whyNotOnlyMe by talk.whyNotOnlyMe.collectAsState()
            // With the switch on but the filter off, say why.
            if (listensToMe == false && live && prefs != null && prefs.talkOnlyMe()) {
                // whyNotLine may return null, in which case no explanation line is drawn.
                MachineVoices.whyNotLine(whyNotOnlyMe, talk.machineName, false)?.let {
                    AppText(it, Modifier.padding(start = 24.dp, top = 2.dp, end = 24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                }
            }

            val voiceBarge by talk.voiceBarge.collectAsState()
            // This hint needs three conditions at once: barge mode Tap, the bargeIn setting on,
            // and an answer being spoken.
            if (voiceBarge == VoiceBarge.Tap && bargeIn && talking) {
                AppText("Перебить — нажатием на лицо. Голосом сможете, когда запишете «Мой голос»", Modifier.padding(top = 2.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
            }
            // rememberInterruptHint is told whether the caller supplied a hint; its result and the
            // caller's hint are drawn as separate lines.
            val interruptHint = rememberInterruptHint(talking, prefs, hint == null)
            if (interruptHint != null) AppText(interruptHint, Modifier.padding(top = 4.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)

            hint?.let { AppText(it, Modifier.padding(top = 4.dp), color = MaterialTheme.colorScheme.primary, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium) }
            if (choice != null) {
                // The shown flow is collected inside the null check, so there is no subscription
                // when choice is absent. The chip's click calls choice.screen's stop.
                val shown by choice.screen.shown.collectAsState()
                if (shown && live) {
                    AppChip(true, choice.screen::stop, { AppText("Во весь экран") }, Modifier.padding(top = 8.dp),
                        leadingIcon = { Icon(Icons.Outlined.Fullscreen, null) })
                }
            }
            // The notice is shown whether or not the call is live.
            error?.let { AppText(it, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium) }

            // weight(1f) gives the transcript all height left between the captions and the bottom
            // controls, so long transcripts scroll instead of pushing the buttons off screen.
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth().padding(vertical = 12.dp),
                listState,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys come from each line's key, so items keep their identity and state when
                // lines are inserted. LazyColumn rejects duplicate keys, so keys must be unique
                // across lines.
                items(lines.size, key = { lines[it].key }) { i ->
                    TalkLineItem(lines, talk)(this, i)
                }
            }

            if (live) {
                Row(Modifier.padding(bottom = 12.dp).fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    // The toggle sends the negation of the currently collected muted value. The
                    // button switches to error-container colours while muted, so the muted state
                    // stands out.
                    IconButton(
                        onClick = { talk.setMuted(!micMuted) },
                        modifier = Modifier.size(64.dp),
                        colors = if (micMuted) IconButtonDefaults.filledIconButtonColors(containerColor = MaterialTheme.colorScheme.errorContainer, contentColor = MaterialTheme.colorScheme.onErrorContainer)
                        else IconButtonDefaults.filledTonalIconButtonColors(),
                    ) {
                        Icon(if (micMuted) Icons.Outlined.MicOff else Icons.Outlined.Mic, if (micMuted) "Включить микрофон" else "Выключить микрофон", Modifier.size(28.dp))
                    }
                }
            } else {
                // remedy shows only when one is offered
                remedy?.let { remedy ->
                    Button(onClick = { talk.applyRemedy(onRemedy) }, enabled = !remedy.busy,
                        modifier = Modifier.fillMaxWidth().height(56.dp).padding(bottom = 8.dp)) {
                        // The button is disabled while the remedy is busy, so a second tap cannot
                        // launch it again. onRemedy runs once applyRemedy has switched on
                        // what was missing.
                        if (remedy.busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        // While busy, the label is replaced by progress text, and the 8dp start
                        // padding separates it from the spinner; otherwise there is no padding.
                        AppText(if (remedy.busy) "Включаю…" else remedy.label, Modifier.padding(start = if (remedy.busy) 8.dp else 0.dp), style = MaterialTheme.typography.titleMedium)
                    }
                }
                // When a remedy is offered, the exit is demoted to a TextButton so the remedy
                // stays the primary action; without one, the exit is the filled button. Both
                // variants call onClose.
                if (remedy != null) TextButton(onClick = onClose, modifier = Modifier.fillMaxWidth().height(56.dp).padding(bottom = 8.dp)) { AppText("На главную") }
                else Button(onClick = onClose, modifier = Modifier.fillMaxWidth().height(56.dp).padding(bottom = 8.dp)) { AppText("На главную") }
            }
        }
    }

    // Keyed on sheetVisible, this effect reruns on every change and clears showSettings whenever
    // the sheet is hidden. Without it, settings would reopen by themselves when sheetVisible later
    // returned to true.
    LaunchedEffect(sheetVisible) { if (!sheetVisible) showSettings = false }
    // threshold is passed only when manualThreshold is true and null otherwise. The echo canceller
    // info is null when audioInfo is null. The trailing lambda closes the sheet by clearing
    // showSettings.
    if (showSettings && sheetVisible) {
        TalkSettingsSheet(talk, fillers, bargeIn, micMode, autoGain, silenceMs, threshold.takeIf { manualThreshold }, inputName, outputName, thinking, error, screens, choice, platform, deviceChoice, audioInfo?.echoCanceller, prefs, client) { showSettings = false }
    }
}
