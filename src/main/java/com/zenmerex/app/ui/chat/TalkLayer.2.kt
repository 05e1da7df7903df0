package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.assistants.PresenceCall
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.PresenceIncomingCall
import com.zenmerex.app.ui.assistants.PresenceLooked
import com.zenmerex.app.ui.media.LocalOpenPlayingChat
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow

@Composable
private fun incomingCallContent(
    call: PresenceCall,
    registry: ChatRegistry,
    talkWith: Any?,
    prefs: AppPrefs,
    mod: Modifier,
    title: String,
    subtitle: String,
    right: Boolean,
) {
    // Passed down as State so the body reads noise and outfit from the latest look when it draws.
    val look = prefs.presenceLook.collectAsState()
    PresenceLooked(look.value) {
        incomingCallBody(call, registry, talkWith, mod, title, subtitle, right, look)
    }
}

@Composable
private fun incomingCallBody(
    call: PresenceCall,
    registry: ChatRegistry,
    talkWith: Any?,
    mod: Modifier,
    title: String,
    subtitle: String,
    right: Boolean,
    look: State<PresenceLook>,
) {
    val presence = Presence.ofChat(false)
    // Talking also puts the call off first, so the call is dismissed even when the session is
    // missing or cannot talk.
    PresenceIncomingCall(
        call = call,
        presence = presence,
        title = title,
        subtitle = subtitle,
        onTalk = {
            LiveTalks.later(call)
            registry.forSession(call.sessionId).takeIf { it.canTalk }?.startTalk(talkWith)
        },
        onLater = { LiveTalks.later(call) },
        modifier = mod,
        noise = look.value.noise,
        outfitToday = look.value.outfitToday(),
        atRight = right,
    )
}

/**
 * Dictation bubble for the chat the user has turned away from.
 *
 * Shows nothing while the chat's session is among the carried ones. The bubble
 * gets the session's face, whether the session is working, and a way to open
 * the chat when both a session id and an opener are available.
 */
@Composable
internal fun AwayDictationView(
    client: HappierClient,
    prefs: AppPrefs,
    talks: LiveTalks,
    away: AwayDictation.Away,
) {
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val sessionId = away.chat.sessionId
    val session = sessionId?.let { sessions[it] }
    val carried by talks.carried.collectAsState()
    // A carried session gets no bubble.
    if (sessionId != null && sessionId in carried) return

    val (title, subtitle) = LiveTalks.faceOf(session, settings)
    val openChat = LocalOpenPlayingChat.current
    DictationBubble(
        dictator = away.chat.dictator,
        title = title,
        subtitle = subtitle,
        prefs = prefs,
        workingWord = session?.isWorking() == true,
        onOpenChat = if (sessionId != null && openChat != null) {
            { openChat(sessionId) }
        } else null,
    )
}

/**
 * Status line telling that the assistant looked at the screen, with the reason
 * appended when there is one.
 *
 * The line lasts until four seconds after the look's timestamp and is null
 * otherwise.
 */
@Composable
fun rememberSeen(look: StateFlow<LiveTalks.Look?>): String? {
    val looked by look.collectAsState()
    // Keyed on the look, so a newer look cancels the pending delay and starts its own four-second
    // window.
    val seen by produceState<String?>(null, looked) {
        val stamp = looked ?: return@produceState
        // Time left in the window. For example, a look stamped at 10_000 ms and seen at 11_500 ms
        // leaves 2_500 ms.
        val left = stamp.at + 4_000L - System.currentTimeMillis()
        // A look already older than four seconds leaves the line null and shows nothing.
        if (left <= 0) return@produceState
        value = "Ассистент посмотрел на экран" + (stamp.why?.let { ": $it" } ?: "")
        delay(left)
        // Cleared after the delay. A replaced look cancels this coroutine before it gets here.
        value = null
    }
    return seen
}
