/*
 * Shows a dictation indicator in a floating bubble or an inline pill. DictationBubble lets
 * FloatingUnit supply the modifier, layout and orientation, then hands them to DictationPill.
 * DictationPill collects the dictator's state and polls the elapsed time every 250 ms while
 * recording. It formats that time as mm:ss and builds a PresenceArrangement around
 * DictationControls. DictationControls shows a timer with stop and send buttons while recording
 * and a spinner in any other state.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.rounded.Chat
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.ui.assistants.PresenceArrangement
import com.zenmerex.app.ui.assistants.PresenceLooked
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.IconButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

/** Floating dictation bubble: shows [DictationPill] inside the floating unit. */
@Composable
fun DictationBubble(dictator: Dictator, name: String, avatar: String?, prefs: AppPrefs, working: Boolean, onChat: (() -> Unit)?) {
    // The fourth lambda value from FloatingUnit is ignored; the other three are passed to the pill
    // unchanged.
    FloatingUnit(prefs) { modifier, layout, vertical, _ ->
        DictationPill(dictator, name, avatar, working, onChat, modifier, prefs = prefs, layout = layout, vertical = vertical)
    }
}

/** Dictation pill: recording timer with stop/send controls, or a spinner while the recording is recognised. */
@Composable
fun DictationPill(
    dictator: Dictator,
    name: String,
    avatar: String?,
    working: Boolean,
    onChat: (() -> Unit)?,
    modifier: Modifier = Modifier,
    prefs: AppPrefs? = null,
    layout: PresenceLayout = PresenceLayout.Pill,
    vertical: Boolean = false,
) {
    // The state is collected as Compose State, so the pill recomposes on every emission; only
    // Dictation.Recording counts as recording.
    val state = dictator.state.collectAsState().value
    val recording = state is Dictation.Recording
    // The counter starts at the dictator's current elapsed time, so the first frame is not stuck
    // at zero before the loop's first tick.
    val elapsed = remember { mutableLongStateOf(dictator.elapsedMs()) }
    // Refresh the timer while recording
    LaunchedEffect(recording) {
        // The captured recording value never changes inside this loop, so it only stops when the
        // effect is cancelled, that is, when recording flips or the pill leaves composition.
        while (recording) {
            elapsed.longValue = dictator.elapsedMs(); delay(250)
        }
    }
    // Minutes are not wrapped: 125000 ms gives 2 minutes and 125 % 60 = 5 seconds, so "02:05";
    // 3600000 ms gives "60:00".
    val timeText = "%02d:%02d".format(elapsed.longValue / 60000L, elapsed.longValue / 1000L % 60L)

    // With no onChat, a remembered no-op keeps the tap and hold handlers stable, and tapping does
    // nothing.
    val onTap = onChat ?: remember { {} }
    // Without prefs a default look is used
    val fallbackLook = remember { MutableStateFlow(PresenceLook()) }
    // Without prefs, the look comes from a local default flow that never changes, and the outfit
    // below is forced to Outfit.None.
    val look = (prefs?.presenceLook ?: fallbackLook).collectAsState()
    PresenceLooked(look.value) {
        // The controls are passed twice: once beside the presence without a chat button, and once
        // as the trailing content with onChat.
        PresenceArrangement(
            layout,
            Presence.ofChat(working = working, listening = recording), name, avatar,
            onTap = onTap, onHold = onTap,
            tapLabel = "Вернуться в чат", holdLabel = "Вернуться в чат",
            faceLabel = if (recording) {
                "$name, идёт запись, $timeText"
            } else {
                "$name, распознаём запись и отправим"
            },
            modifier = modifier, vertical = vertical,
            outfit = if (prefs != null) look.value.outfitToday() ?: Outfit.None else Outfit.None,
            beside = {
                Row(Modifier.padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // onChat is null here, so the chat button can only appear in the trailing
                    // content.
                    DictationControls(dictator, recording, timeText, onChat = null)
                }
            },
            withButtons = false,
        ) { DictationControls(dictator, recording, timeText, onChat) }
    }
}

/** Stop/send controls while recording, a spinner otherwise; [onChat] adds a return-to-chat button. */
@Composable
private fun DictationControls(
    dictator: Dictator,
    recording: Boolean,
    time: String,
    onChat: (() -> Unit)?,
) {
    if (recording) {
        // The whole row gets one description that includes the time, so accessibility services
        // read the timer as a single item.
        Row(Modifier.padding(horizontal = 6.dp).semantics {
            contentDescription = "Идёт запись, $time"
        }, verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.error),
            )
            AppText(time, Modifier.padding(start = 6.dp), style = MaterialTheme.typography.labelMedium)
        }
        // Stop ends the dictation without sending; remember(dictator) rebuilds the click lambda
        // only when the dictator changes.
        IconButton(
            onClick = remember(dictator) { { dictator.finishDictation(sendAfter = false) } },
            Modifier.size(44.dp),
            icon = { Icon(Icons.Filled.Stop, null) },
        )
        // Unlike stop, this sends the result, as sent from away.
        IconButton(
            onClick = remember(dictator) { { dictator.finishDictation(sendAfter = true, away = true) } },
            Modifier.size(44.dp),
            icon = { Icon(Icons.AutoMirrored.Filled.Send, null) },
        )
    } else {
        // The spinner box is 44 dp, the same size as the buttons, so the pill keeps its size when
        // it leaves recording.
        Box(
            Modifier
                .size(44.dp)
                .semantics { contentDescription = "Распознаём запись и отправим" },
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        }
    }
    // The chat button appears in both branches whenever onChat is given.
    if (onChat != null) {
        IconButton(
            onClick = onChat,
            Modifier.size(44.dp),
            icon = { Icon(Icons.Rounded.Chat, null) },
        )
    }
}
