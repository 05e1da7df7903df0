package com.zenmerex.app.ui.games

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.VoiceOverOff
import androidx.compose.material.icons.outlined.VolumeOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

import com.zenmerex.app.core.games.GameView
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.platform.rememberSoundOff
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.chat.LocalChatRegistry
import com.zenmerex.app.ui.common.BarHint

import kotlinx.coroutines.Job

/**
 * The mini-game voice switch: the chat's voice also reads the game's replies
 * aloud, on its own switch, separate from the chat screen's toggle. The
 * choice, once made here, is remembered per game.
 *
 * The replies go through the chat registry's `speakAside`/`stopAside` path,
 * and a dispose only stops what the game itself last said ([owner] token).
 */

/**
 * View-scoped entry. Thin wrapper over [rememberLineVoice] that voices the
 * view's `lastSay` phrase, keyed by `GameVoice.keyOf(id, phrase)`.
 */
@Composable
fun rememberGameVoice(
    view: GameView,
    chatId: String?,
    default: Boolean,
    replies: Boolean,
): GameVoice = rememberLineVoice(
    id = view.game.id,
    name = view.opponentName,
    latest = view.lastSay?.let { VoiceLine(GameVoice.keyOf(view.game.id, it), it.text) },
    chatId = chatId,
    default = default,
    replies = replies,
)

/**
 * Line-scoped entry. The caller hands over the latest line to voice; the
 * auto-speak latch, the dispose-stop and the silent-phone one-time hint are
 * handled here.
 */
@Composable
fun rememberLineVoice(
    id: String,
    name: String,
    latest: VoiceLine?,
    chatId: String?,
    default: Boolean,
    replies: Boolean,
): GameVoice {
    val registry = LocalChatRegistry.current
    val controller = remember(chatId, registry) { chatId?.let { registry?.forSurface(it) } }
    // Whether the game's replies are read aloud; remembered per game.
    var on by rememberSaveable(id) { mutableStateOf(default) }
    // Owner token for speakAside/stopAside: only this game's own lines get stopped.
    val owner = remember(id) { Any() }
    val speaker = controller?.speakerState?.collectAsState()?.value
    // Only a key with this game's "game:<id>:" prefix counts as playing here, so a line from
    // another game or from the chat leaves current null and a tap starts speech instead of
    // stopping.
    val current = (speaker as? Speaker.State.Busy)?.key?.takeIf { it.startsWith("game:$id:") }
    val soundOff = rememberSoundOff()
    var hint by remember { mutableStateOf<BarHint?>(null) }
    // Whether the silent-phone hint was already shown for this game: once, not per line.
    var toldSilent by remember(id) { mutableStateOf(false) }
    // A one-slot holder, so the plain helper functions can swap and cancel the pending speech job
    // without causing a recomposition; it resets when the game id changes.
    val jobs = remember(id) { arrayOfNulls<Job>(1) }
    // Only a line that arrives later is voiced; what was already on screen
    // when the board opened is shown, not spoken.
    var seen by remember(id) { mutableStateOf(latest?.key) }
    LaunchedEffect(latest?.key) {
        if (latest == null) return@LaunchedEffect
        // The key seeded into seen on first composition matches here, so the line already on
        // screen when the board opens is never spoken.
        if (latest.key == seen) return@LaunchedEffect
        seen = latest.key
        if (on && replies) say(controller, soundOff, jobs, owner, toldSilent, { toldSilent = it }, { hint = it }, latest)
    }
    // Leaving the board stops only what this board last said.
    DisposableEffect(owner, controller) {
        onDispose { stopPlayback(jobs, controller, owner) }
    }

    val toggle = {
        on = !on
        if (!on) stopPlayback(jobs, controller, owner)
        hint = if (on) BarHint(
            "Реплики вслух · голос ${Delegations.genitive(name)}",
            Icons.Outlined.RecordVoiceOver,
        ) else BarHint("Реплики без звука", Icons.Outlined.VoiceOverOff)
    }
    // A second tap on the playing line stops it; any other line cancels the
    // pending one and is spoken instead.
    val onLine = { clicked: VoiceLine ->
        if (current == clicked.key) stopPlayback(jobs, controller, owner)
        else say(controller, soundOff, jobs, owner, toldSilent, { toldSilent = it }, { hint = it }, clicked)
    }
    val clearHint = { hint = null }
    // Voicing is offered only when there is a chat to speak through and replies are enabled.
    return GameVoice(id, chatId != null && replies, on, current, toggle, onLine, hint, clearHint)
}

private fun stopPlayback(jobs: Array<Job?>, controller: ChatController?, owner: Any) {
    jobs[0]?.cancel()
    jobs[0] = null
    controller?.stopAside(owner)
}

private fun say(
    controller: ChatController?,
    soundOff: () -> Boolean,
    jobs: Array<Job?>,
    owner: Any,
    toldSilent: Boolean,
    setToldSilent: (Boolean) -> Unit,
    setHint: (BarHint) -> Unit,
    line: VoiceLine,
) {
    // Without a chat controller nothing is spoken and no silent hint is shown.
    if (controller == null) return
    // This is read at each line, not at composition, so turning the ringer back on takes effect on
    // the next line.
    if (soundOff()) {
        // Silent phone: show the hint once instead of speaking.
        if (!toldSilent) {
            setToldSilent(true)
            setHint(BarHint("Звук на телефоне выключен", Icons.Outlined.VolumeOff))
        }
        return
    }
    // Cancel the previous job before storing the new one, so a board has at most one pending line.
    jobs[0]?.cancel()
    // Whatever the callback reports is shown as a bar hint.
    jobs[0] = controller.speakAside(line.key, line.text, owner) { setHint(BarHint(it)) }
}
