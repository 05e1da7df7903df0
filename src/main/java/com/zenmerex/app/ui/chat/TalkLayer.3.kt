package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient

/**
 * A live talk: the full Talk screen while it is expanded, otherwise the corner bubble.
 */
@Composable
internal fun LiveTalkView(
    client: HappierClient,
    prefs: AppPrefs,
    talks: LiveTalks,
    live: LiveTalks.Live,
) {
    val expanded = live.expanded.collectAsState().value
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    // the agent's face for this session
    val session = sessions[live.sessionId]
    // session may be null until the sessions map holds this id.
    val (named, color) = LiveTalks.faceOf(session, settings)
    // keep the screen awake while this talk is shown
    val platform = rememberChatPlatform(live.controller)
    // Keyed on platform: if it changes, the old one is released with false before the new one gets
    // true.
    DisposableEffect(platform) {
        platform.keepScreenOn(true)
        onDispose { platform.keepScreenOn(false) }
    }
    val seen = rememberSeen(talks.looked)
    // collect the talk's lines for as long as this live talk is shown
    LaunchedEffect(live) {
        // The body is empty on purpose: what matters is having an active collector. Keying on live
        // restarts it for a new talk, and leaving the view cancels it.
        live.talk.lines.collect { }
    }
    val wholeScreen = talks.wholeScreen
    val carried = talks.carried.collectAsState().value
    // a collapsed talk that is carried elsewhere shows nothing here
    if (!expanded && live.sessionId in carried) return
    if (expanded) {
        // These are seeded from prefs only when the expanded branch first composes. Collapsing
        // forgets them, so expanding again re-reads prefs.
        var screens by remember { mutableStateOf(prefs.talkScreens()) }
        var wholeScreenLive by remember { mutableStateOf(prefs.talkWholeScreen()) }
        // Thinking: the model and effort for this session, offered only when the session is known.
        val thinkingControls: (@Composable () -> Unit)? = session?.let { s ->
            @Composable {
                TalkThinking(
                    choices = live.controller.sessionModels(s),
                    currentModelId = s.currentModelId,
                    effort = s.effort,
                    onSet = { effort, done -> live.controller.setEffort(effort, done) },
                )
            }
        }
        TalkScreen(
            talk = live.talk,
            who = named,
            avatarColor = color,
            imageLoader = platform,
            onHangUp = { live.controller.endTalk() },
            onReconnect = { live.controller.endTalk(); live.controller.startTalk(live.host) },
            onThinking = thinkingControls,
            onClose = { live.expanded.value = false },
            seen = seen,
            screens = screens to { on: Boolean -> talks.setScreens(on); screens = on },
            wholeScreen = wholeScreen?.let { surface ->
                WholeScreenChoice(
                    loaded = wholeScreenLive,
                    onChoose = { to: Boolean ->
                        talks.setWholeScreen(to)
                        wholeScreenLive = to
                    },
                    surface = surface,
                )
            },
            glasses = false,
            prefs = prefs,
            devices = live.talk.devices?.let { devices ->
                TalkDeviceChoice(
                    devices = devices,
                    input = prefs.talkInput(),
                    output = prefs.talkOutput(),
                    onInput = { id: String? ->
                        prefs.setTalkInput(id)
                        live.talk.reopenAudio()
                    },
                    onOutput = { id: String? ->
                        prefs.setTalkOutput(id)
                        live.talk.reopenAudio()
                    },
                )
            },
            client = client,
        )
    } else {
        TalkBubble(
            talk = live.talk,
            who = named,
            avatarColor = color,
            seen = seen,
            prefs = prefs,
            onOpen = { live.expanded.value = true },
            onHangUp = { live.controller.endTalk() },
            wholeScreen = wholeScreen,
            onReconnect = { live.controller.endTalk(); live.controller.startTalk(live.host) },
        )
    }
}
