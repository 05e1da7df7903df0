package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.PresenceCall
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtLeast

private const val SEEN_MS = 4_000L

const val INTERRUPT_HINT = "Нажмите на лицо, чтобы перебить"

const val PORTRAIT_HINT = "Нажмите на портрет, чтобы перебить"

/**
 * The floating talk layer for [host]. A live talk on this host comes first; while
 * another host holds the live talk nothing is shown; then the incoming call; then an
 * away-dictation session.
 */
@Composable
fun TalkLayer(client: HappierClient, prefs: AppPrefs, host: Any?) {
    val registry = LocalChatRegistry.current ?: return  // chat hosting unavailable → nothing
    val talks = registry.talks
    // Ends this host's talk when the host or the talks instance changes or leaves.
    DisposableEffect(talks, host) { onDispose { talks.endForHost(host) } }
    val liveAll by talks.current.collectAsState()
    val live = liveAll?.takeIf { it.host === host }
    if (live != null) {                               // identity, not an equals-copy of the Live
        // Keying on the Live instance discards the view's state whenever a different talk becomes
        // current.
        key(live) {
            LiveTalkView(client, prefs, talks, live)
        }
        return
    }
    if (liveAll != null) return                         // another host holds the live talk

    // The incoming call is not filtered by host, so every host without a live talk shows it, and
    // the one tapped takes it.
    val call = LiveTalks.incoming.collectAsState().value
    if (call != null) {
        // Keying on the call restarts the timeout and the card's state for each new incoming call.
        key(call) { IncomingCallView(client, prefs, registry, call, host) }
        return
    }

    // Lowest precedence: an explicit away-dictation session on this host.
    val away = registry.awayDictation.away.collectAsState().value?.takeIf { it.host === host }
    // Keyed on the chat, so updates to the same session keep the view's state.
    if (away != null) key(away.chat) { AwayDictationView(client, prefs, talks, away) }
}

/**
 * The ringing card for [call]: the caller's face and status line in the floating unit.
 */
@Composable
private fun IncomingCallView(client: HappierClient, prefs: AppPrefs, registry: ChatRegistry, call: PresenceCall, host: Any?) {
    val sessions by client.sessions.collectAsState()
    val accountSettings by client.accountSettings.collectAsState()
    val info = LiveTalks.faceOf(sessions[call.sessionId], accountSettings)
    val (face, status) = info.first to info.second

    // Left unanswered 90 s after it came in, the call is put off.
    LaunchedEffect(call) {
        // Waits only for what is left of the 90 s, measured from call.at rather than from
        // composition. A call that came in 30 s ago waits 60 s; one older than 90 s gets a
        // negative remainder, clamped to zero, and is put off at once.
        delay((call.at + 90_000L - System.currentTimeMillis()).coerceAtLeast(0L))
        LiveTalks.later(call)
    }

    FloatingUnit(prefs) { mod, layout, cap, _ ->
        CircleHints(
            hints = buildList {
                // The caption only where the unit has room for it.
                if (cap) add(CircleHint(compactLine(face, status), interruptable = true, id = HintId.SIGN) { })
            },
            modifier = mod,
            round = cap,
            hintAlign = layout.hintAlign(),
        ) {
            val faceShift = if (prefs.floatAlign == AppPrefs.ALIGN_CENTER) {
                Modifier.offset(y = FloatingCircle.CENTER_IDLE_SHIFT)
            } else {
                Modifier
            }
            val size = if (prefs.floatSize == AppPrefs.SIZE_LARGE) 80.dp else 60.dp
            // Tapping the face picks the call up on this host.
            if (face != null) PortraitCircle(face, size, mod.then(faceShift)) { registry.talks.accept(call) { host } }
            else NameMarkCircle(face, call.sessionId, size, mod.then(faceShift)) { registry.talks.accept(call) { host } }
        }
    }
}
