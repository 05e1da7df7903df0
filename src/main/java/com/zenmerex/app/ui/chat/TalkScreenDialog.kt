package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.core.voice.Talk

@Composable
fun TalkScreen(
    talk: Talk, name: String, avatar: String?,
    platform: ChatPlatform, onClose: () -> Unit,
    onRetry: () -> Unit = {},
    thinking: (@Composable () -> Unit)? = null,
    onMinimise: (() -> Unit)? = null,
    seen: String? = null,
    screens: Pair<Boolean, ((Boolean) -> Unit)?>? = null,
    keepAwake: Boolean = true,
    whole: WholeScreenChoice? = null,
    prefs: AppPrefs? = null,
    devices: TalkDeviceChoice? = null,
    client: HappierClient? = null,
) {
    val st = talk.phase.collectAsState()
    val lines = talk.lines.collectAsState()
    val notice = talk.notice.collectAsState()
    val listening = talk.voice.collectAsState()
    val heard = talk.heard.collectAsState()
    val info = talk.info.collectAsState()
    val fillers = talk.fillers.collectAsState()
    val bargeIn = talk.bargeIn.collectAsState()
    val mic = talk.mic.collectAsState()
    val echoCanceller = talk.echoCanceller.collectAsState()
    val endSilence = talk.endSilence.collectAsState()
    val continueWindow = talk.continueWindow.collectAsState()
    val continues = talk.continues.collectAsState()
    val remedy = talk.remedy.collectAsState()
    val muted = talk.muted.collectAsState()
    // Editing is remembered per composition, so it resets to false whenever the screen is
    // reopened.
    val editing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // While this page is on screen the phone must not sleep — the talk is
    // hands-free, so there's no touch to keep it awake.
    DisposableEffect(keepAwake) {
        if (keepAwake) {
            platform.keepScreenOn(true)
        }
        onDispose {
            // The disposer sees the keepAwake of the run that registered it, so turning the
            // screen-on flag off only ever undoes an earlier turn-on, even when keepAwake itself
            // flips.
            if (keepAwake) {
                platform.keepScreenOn(false)
            }
        }
    }
    val listState = rememberLazyListState()
    // Scroll to the newest — both when a turn is added AND while one streams in
    // (key on the last line's length).
    LaunchedEffect(lines.value.size, lines.value.lastOrNull()?.text?.length) {
        // The guard matters because an empty list would give index -1.
        if (lines.value.isNotEmpty()) listState.animateScrollToItem(lines.value.size - 1)
    }
    // Dismissing minimises while the talk is active and a minimise path exists;
    // otherwise it closes.
    val active = st.value != MachineTalk.Phase.Unavailable && st.value != MachineTalk.Phase.Ended
    // Keyed on all three inputs so the Dialog never keeps a stale choice after the phase changes
    // or a new minimise path arrives; a null minimise path always falls back to closing.
    val onTap = remember(active, onMinimise, onClose) { { if (active && onMinimise != null) onMinimise() else onClose() } }
    // Without this flag the platform caps the dialog's width, so the talk page could not fill the
    // screen.
    Dialog(onDismissRequest = onTap, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        TalkScreen(talk, title = name, avatar = avatar, onClose = onClose, deviceChoice = devices, onBack = onMinimise,
            platform = platform, choice = whole, screens = screens?.let { (on, set) -> set?.let { on to it } },
            thinking = thinking ?: {}, onRemedy = onRetry, hint = seen, prefs = prefs, client = client)
    }
}

private fun readEditing(editing: MutableState<Boolean>): Boolean {
    return editing.value
}

internal fun writeEditing(editing: MutableState<Boolean>, value: Boolean) {
    editing.value = value
}

/** Hint that interrupting works by tapping the face; by voice once "Мой голос" is recorded. */
const val TAP_ONLY_LINE =
    "Перебить — нажатием на лицо. Голосом сможете, когда запишете «Мой голос»"
