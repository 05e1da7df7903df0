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
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.assistants.PresenceLook
import com.zenmerex.app.ui.assistants.PresenceIncomingCall
import com.zenmerex.app.ui.assistants.PresenceLooked
import com.zenmerex.app.ui.media.LocalOpenPlayingChat
import kotlinx.coroutines.flow.StateFlow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.rememberUpdatedState
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.ui.assistants.PresenceLine
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.zenmerex.app.core.assistants.PillWay
import com.zenmerex.app.core.assistants.PresencePoint
import com.zenmerex.app.core.assistants.standing
import kotlin.math.roundToInt
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.ui.assistants.commFaceSide
import kotlinx.coroutines.flow.MutableStateFlow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextAlign
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.ui.assistants.PresenceArrangement
import com.zenmerex.app.ui.assistants.PresenceLineCard
import com.zenmerex.app.ui.common.AppText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ScreenShare
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import com.zenmerex.app.ui.assistants.UnitButton
import com.zenmerex.app.ui.assistants.UnitButtonKind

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
    DisposableEffect(talks, host) { ClearTalkOnDispose(talks, host) }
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
    val (title, avatar) = LiveTalks.faceOf(sessions[call.sessionId], accountSettings)

    // Left unanswered 90 s after it came in, the call is put off.
    LaunchedEffect(call) {
        // Waits only for what is left of the 90 s, measured from call.at rather than from
        // composition. A call that came in 30 s ago waits 60 s; one older than 90 s gets a
        // negative remainder, clamped to zero, and is put off at once.
        delay((call.at + 90_000L - System.currentTimeMillis()).coerceAtLeast(0L))
        LiveTalks.later(call)
    }

    FloatingUnit(prefs) { mod, _, _, right ->
        incomingCallContent(call, registry, host, prefs, mod, title, avatar, right)
    }
}

@Composable
private fun incomingCallContent(
    call: PresenceCall,
    registry: ChatRegistry,
    talkWith: Any?,
    prefs: AppPrefs,
    mod: Modifier,
    title: String,
    avatar: String?,
    right: Boolean,
) {
    // Passed down as State so the body reads noise and outfit from the latest look when it draws.
    val look = prefs.presenceLook.collectAsState()
    PresenceLooked(look.value) {
        incomingCallBody(call, registry, talkWith, mod, title, avatar, right, look)
    }
}

@Composable
private fun incomingCallBody(
    call: PresenceCall,
    registry: ChatRegistry,
    talkWith: Any?,
    mod: Modifier,
    title: String,
    avatar: String?,
    right: Boolean,
    look: State<PresenceLook>,
) {
    val presence = Presence.ofChat(false)
    // Talking also puts the call off first, so the call is dismissed even when the session is
    // missing or cannot talk.
    PresenceIncomingCall(
        call = call,
        presence = presence,
        name = title,
        avatar = avatar,
        onAnswer = {
            LiveTalks.later(call)
            registry.forSession(call.sessionId).takeIf { it.canTalk }?.startTalk(talkWith)
        },
        onLater = { LiveTalks.later(call) },
        modifier = mod,
        noise = look.value.noise,
        outfit = look.value.outfitToday(),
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

    val (title, avatar) = LiveTalks.faceOf(session, settings)
    val openChat = LocalOpenPlayingChat.current
    DictationBubble(
        dictator = away.chat.dictator,
        name = title,
        avatar = avatar,
        prefs = prefs,
        working = session?.isWorking == true,
        onChat = if (sessionId != null && openChat != null) {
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
                    models = live.controller.sessionModels(s),
                    currentModel = s.currentModelId,
                    effort = s.effort,
                    onEffort = { effort, done -> live.controller.setEffort(effort, done) },
                )
            }
        }
        TalkScreen(
            talk = live.talk,
            name = named,
            avatar = color,
            platform = platform,
            onClose = { live.controller.endTalk() },
            onRetry = { live.controller.endTalk(); live.controller.startTalk(live.host) },
            thinking = thinkingControls,
            onMinimise = { live.expanded.value = false },
            seen = seen,
            screens = screens to { on: Boolean -> talks.setScreens(on); screens = on },
            whole = wholeScreen?.let { surface ->
                WholeScreenChoice(
                    on = wholeScreenLive,
                    set = { to: Boolean ->
                        talks.setWholeScreen(to)
                        wholeScreenLive = to
                    },
                    screen = surface,
                )
            },
            prefs = prefs,
            devices = live.talk.devices?.let { devices ->
                TalkDeviceChoice(
                    devices = devices,
                    input = prefs.talkInput(),
                    output = prefs.talkOutput(),
                    setInput = { id: String? ->
                        prefs.setTalkInput(id)
                        live.talk.reopenAudio()
                    },
                    setOutput = { id: String? ->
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
            name = named,
            avatar = color,
            seen = seen,
            prefs = prefs,
            onOpen = { live.expanded.value = true },
            onEnd = { live.controller.endTalk() },
            whole = wholeScreen,
            onRetry = { live.controller.endTalk(); live.controller.startTalk(live.host) },
        )
    }
}

@Composable
fun TalkBubble(
    talk: Talk,
    name: String,
    avatar: String?,
    seen: String?,
    prefs: AppPrefs,
    onOpen: () -> Unit,
    onEnd: () -> Unit,
    whole: WholeScreen? = null,
    onRetry: (() -> Unit)? = null
) {
    // The modifier, layout and both flags go to TalkPill unchanged.
    FloatingUnit(prefs = prefs) { modifier, layout, dragging, mirror ->
        TalkPill(talk, name, avatar, seen, onOpen, onEnd, modifier, whole, prefs, layout, dragging, mirror, onRetry = onRetry)
    }
}

/** The line shown for a talk that became unavailable: the reason in words and the actions the
 * user can take. Returns null while the talk is in any other phase. */
@Composable
fun rememberUnavailableLine(talk: Talk, onRetry: (() -> Unit)?, onEnd: () -> Unit): PresenceLine? {
    // All four flows are collected before the early return, so the composable calls run in the
    // same order whatever the phase.
    val phaseState = talk.phase.collectAsState()
    val textState = talk.unavailable.collectAsState()
    val noticeState = talk.notice.collectAsState()
    val remedyState = talk.remedy.collectAsState()
    // The action lambdas always call the latest callbacks.
    val onRetryState = rememberUpdatedState(onRetry)
    // Held as state so the remembered action lambdas keep their identity while still reaching the
    // newest onEnd.
    val onEndState = rememberUpdatedState(onEnd)
    // Only an unavailable talk gets a line.
    if (phaseState.value != MachineTalk.Phase.Unavailable) return null
    // A remedy is only offered when there is a retry to run; otherwise the line has a single action.
    val remedy = remedyState.value?.takeIf { onRetryState.value != null }
    // While a remedy is running or has been tried, the notice replaces the diagnosis.
    val words = (remedy?.takeIf { it.busy || it.tried }?.let { noticeState.value })
        ?: textState.value
        ?: noticeState.value
        ?: MachineTalk.unavailable(null, "компьютер")
    // While a remedy is running, the only action is "not now".
    val actions = if (remedy == null) {
        val done = remember(onEndState) { { onEndState.value() } }
        listOf("Понятно" to done)
    } else if (remedy.busy) {
        val done = remember(onEndState) { { onEndState.value() } }
        listOf("Не сейчас" to done)
    } else {
        // The label switches once remedy.tried is set, so a second attempt reads differently from
        // the first.
        val retryLabel = if (remedy.tried) "Ещё раз" else "Включить"
        // The retry runs through the talk's remedy, which then calls the latest retry callback.
        val retry = remember(talk, onRetryState) { { talk.applyRemedy { onRetryState.value?.invoke() } } }
        val done = remember(onEndState) { { onEndState.value() } }
        listOf(retryLabel to retry, "Не сейчас" to done)
    }
    return PresenceLine(null, words, actions)
}

/** The floating unit frame: fills the safe drawing area and hands the content its modifier,
 * layout and the vertical / at-right flags. */
@Composable
fun FloatingUnit(prefs: AppPrefs, content: @Composable (Modifier, PresenceLayout, Boolean, Boolean) -> Unit) {
    // BoxWithConstraints gives the body its measured bounds, passed on as this.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            // Keep clear of system bars and cutouts, with an 8 dp margin.
            .safeDrawingPadding()
            .padding(8.dp)
    ) { FloatingUnitBox(prefs, content) }
}

@Composable
private fun BoxWithConstraintsScope.FloatingUnitBox(
    prefs: AppPrefs,
    content: @Composable (
        baseModifier: Modifier,
        layout: PresenceLayout,
        vertical: Boolean,
        onRight: Boolean,
    ) -> Unit,
) {
    val boundsSize = IntSize(constraints.maxWidth, constraints.maxHeight)
    val elementSize = remember { mutableStateOf(IntSize.Zero) }
    val look by prefs.presenceLook.collectAsState()
    val layout = look.form
    val pillWay = look.pillWay
    val stand = look.stand
    val placeKey = "overlay"
    val point =
        remember {
            val place = prefs.presencePlace(placeKey)
            mutableStateOf(place ?: PresencePoint(1f, 0.72f))
        }
    val standing = remember { mutableStateOf(point.value) }
    val dragging = remember { mutableStateOf(false) }

    // Top-left pixel offset of the unit for a point, given the current bounds and unit size.
    fun spotFor(target: PresencePoint): IntOffset {
        val (x, y) =
            target.topLeft(
                boundsSize.width,
                boundsSize.height,
                elementSize.value.width,
                elementSize.value.height,
            )
        return IntOffset(x, y)
    }

    val resting = spotFor(if (dragging.value) point.value else point.value.standing(layout, pillWay, stand))
    val anchor = remember { Animatable(resting, IntOffset.VectorConverter) }
    val returned = remember { mutableStateOf(false) }
    // Before the unit has a measured size, snap instead of animating; after that, animate only
    // when the target changes. The first real placement therefore never slides in from a position
    // computed with a zero size.
    LaunchedEffect(resting, dragging.value) {
        when {
            // During a drag the anchor just follows, so nothing animates back to an old target
            // once the drag ends.
            dragging.value -> anchor.snapTo(resting)
            !returned.value -> {
                if (elementSize.value != IntSize.Zero) returned.value = true
                anchor.snapTo(resting)
            }
            anchor.targetValue != resting -> anchor.animateTo(resting)
        }
    }
    // The drag callbacks are set up once per bounds size, so they read these holders to see the
    // current look rather than the one captured when they started.
    val shape = rememberUpdatedState(layout)
    val currentPillWay = rememberUpdatedState(pillWay)
    val currentStand = rememberUpdatedState(stand)

    // Settles the point after a drag, remembers it as the standing point and stores it.
    fun putDown() {
        val at = spotFor(point.value)
        if (shape.value == PresenceLayout.Pill && currentPillWay.value == PillWay.Auto) {
            if (boundsSize.width > 0 && boundsSize.height > 0) {
                point.value =
                    PresencePoint.putDown(
                        at.x.toFloat(),
                        at.y.toFloat(),
                        elementSize.value.width.toFloat(),
                        elementSize.value.height.toFloat(),
                        boundsSize.width.toFloat(),
                        boundsSize.height.toFloat(),
                    )
            }
        }
        point.value = point.value.standing(shape.value, currentPillWay.value, currentStand.value)
        standing.value = point.value
        prefs.setPresencePlace(placeKey, point.value)
        dragging.value = false
    }

    val modifier =
        Modifier
            .offset { if (dragging.value) spotFor(point.value) else anchor.value }
            .onSizeChanged { elementSize.value = it }
            .pointerInput(boundsSize) {
                detectDragGestures(
                    onDragStart = { dragging.value = true },
                    onDragEnd = { putDown() },
                    onDragCancel = { dragging.value = false },
                ) { change, amount ->
                    change.consume()
                    // Each delta is added to the pixel position of the current point, then turned
                    // back into a point for these bounds.
                    val at = spotFor(point.value)
                    point.value =
                        PresencePoint.putDown(
                            (at.x + amount.x.roundToInt()).toFloat(),
                            (at.y + amount.y.roundToInt()).toFloat(),
                            elementSize.value.width.toFloat(),
                            elementSize.value.height.toFloat(),
                            boundsSize.width.toFloat(),
                            boundsSize.height.toFloat(),
                        )
                }
            }
    // Orientation comes from the standing point, which changes only on put-down, so it cannot flip
    // mid-drag.
    content(modifier, layout, pillWay.vertical(standing.value), point.value.x > 0.5f)
}

// Draws the talk pill with its presence look, interrupt hint and unavailable line.
// A notice is shown for four seconds unless the talk is already over.
@Composable
fun TalkPill(
    talk: Talk, name: String, avatar: String?, seen: String?, onOpen: () -> Unit, onEnd: () -> Unit,
    modifier: Modifier = Modifier, whole: WholeScreen? = null, prefs: AppPrefs? = null,
    layout: PresenceLayout? = null,
    vertical: Boolean = false, buttonsBefore: Boolean = false, commSide: Dp = commFaceSide(),
    talks: LiveTalks? = LocalChatRegistry.current?.talks,
    corner: (@Composable () -> Unit)? = null, onRetry: (() -> Unit)? = null,
) {
    val phase by talk.phase.collectAsState()
    val muted by talk.muted.collectAsState()
    val talkNote by talk.notice.collectAsState()
    // Remembered so the fallback is the same flow on every recomposition, keeping collectAsState
    // from starting over.
    val noTaking = remember { MutableStateFlow(false) }
    val taking by (whole?.taking ?: noTaking).collectAsState()
    val noLook = remember { MutableStateFlow(PresenceLook()) }
    val pres by (prefs?.presenceLook ?: noLook).collectAsState()
    // Unavailable counts as ended, the same as a finished talk.
    val ended = phase == MachineTalk.Phase.Ended || phase == MachineTalk.Phase.Unavailable
    // Restarts whenever the notice or the ended state changes, so a new notice gets a fresh four
    // seconds. Once the talk is over, the last notice stays and is never cleared.
    val word by produceState<String?>(null, talkNote, ended) { value = talkNote; if (talkNote != null && !ended) { delay(4_000); value = null } }
    val form = layout ?: pres.form
    val presence = rememberTalkPresence(talk, whole)
    val speaking = presence.activity == Presence.Activity.Speaking
    // The interrupt hint is only asked for when no seen text or notice fills the subtitle slot.
    val hint = rememberInterruptHint(speaking, prefs, seen == null && word == null)
        ?.let { if (form == PresenceLayout.Comm) "Нажмите на портрет, чтобы перебить" else "Нажмите на лицо, чтобы перебить" }
    val unavailable = rememberUnavailableLine(talk, onRetry, onEnd)
    // The unavailable line hides every subtitle. Otherwise seen text wins over the notice, and the
    // notice wins over the ended line.
    val sub = if (unavailable != null) null else seen ?: word
        ?: if (ended) "Разговор закончен" else null
    PresenceLooked(pres) {
        talkPillBody(modifier, taking, form, sub, hint, speaking, name, ended, prefs, unavailable, presence,
            avatar, talk, onOpen, vertical, commSide, buttonsBefore, corner, muted, phase, pres,
            whole, onEnd, talks)
    }
}

@Composable
private fun talkPillSaid(text: String) {
    Surface(
        modifier = Modifier.padding(bottom = 6.dp).widthIn(max = 240.dp),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.inverseSurface,
        shadowElevation = 4.dp,
    ) {
        AppText(
            text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.inverseOnSurface,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The talk pill's content: the bubble with what was said, above the presence arrangement
 * with the talk controls.
 */
@Composable
private fun talkPillBody(
    modifier: Modifier,
    hiddenState: Boolean,
    layout: PresenceLayout,
    spoken: String?,
    replyText: String?,
    interrupting: Boolean,
    title: String,
    micOn: Boolean,
    prefs: AppPrefs?,
    line: PresenceLine?,
    presence: Presence,
    hint: String?,
    talk: Talk,
    onResume: () -> Unit,
    expanded: Boolean,
    width: Dp,
    highlighted: Boolean,
    leadingContent: (@Composable () -> Unit)?,
    mutedState: Boolean,
    phaseState: MachineTalk.Phase,
    lookState: PresenceLook,
    screen: WholeScreen?,
    onClose: () -> Unit,
    talks: LiveTalks?,
) {
    // Alpha 0 hides the pill but keeps it composed and sized, so toggling hidden does not shift
    // the surrounding layout.
    Column(
        modifier.alpha(if (hiddenState) 0f else 1f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Outside Comm the spoken text (or else the reply) shows as a bubble above the presence.
        if (layout != PresenceLayout.Comm) spoken?.let { talkPillSaid(it) } ?: replyText?.let { talkPillSaid(it) }
        val interrupt = interrupting
        val resumeLabel = if (interrupt) "Перебить ответ" else "Вернуться в разговор"
        // Reads "microphone off" only when muted and the mic is not on. Otherwise it uses the
        // current phase title, lowercased because it is inserted mid-sentence into the
        // description.
        val micStatus = if (mutedState && !micOn) "микрофон выключен"
        else phaseTitle(phaseState).lowercase()
        val resumeDesc = "$title, разговор: $micStatus"
        val line = line
        val look = lookState
        // Without prefs no outfit is shown, whatever the look holds.
        val outfit = if (prefs != null) look.outfitToday() ?: Outfit.None else Outfit.None
        val comment = look.noise
        // A given line wins; in Comm the spoken text is shown as a line card instead of a bubble.
        val speech: (@Composable () -> Unit)? = when {
            line != null -> { { PresenceLineCard(line, width = width) } }
            // The card is drawn 104dp wider than the arrangement width.
            layout == PresenceLayout.Comm && spoken != null -> {
                { PresenceLineCard(PresenceLine(null, spoken), width = width + 104.dp) }
            }
            else -> null
        }
        // The reply goes to the arrangement only in Comm. Outside Comm it is shown as the bubble
        // instead, and only when there is no spoken text.
        val reply = replyText?.takeIf { layout == PresenceLayout.Comm }
        PresenceArrangement(
            layout,
            presence,
            title,
            hint,
            {
                // While a reply is being interrupted, the main action stops playback and, when
                // prefs exist, records that interrupting was learned. Otherwise it just resumes
                // the talk.
                if (interrupt) {
                    talk.stopSpeaking()
                    prefs?.talkInterruptLearned()
                } else onResume()
            },
            onResume,
            resumeLabel,
            "Вернуться в разговор",
            resumeDesc,
            vertical = expanded,
            outfit = outfit,
            commSide = width,
            noise = comment,
            buttonsBefore = highlighted,
            corner = leadingContent,
            line = speech,
            hint = reply,
        ) { TalkControls(talk, screen, onClose, talks) }
    }
}

/** Mikrofon + (çağrı sürerken) ekran paylaşımı + bitir düğmeleri.
 * `talks` null iken ekran izni düğmesi gizlenir; paylaşımı durdurma düğmesi
 * yine de gösterilir. */
@Composable
fun TalkControls(
    talk: Talk,
    whole: WholeScreen?,
    onEnd: () -> Unit,
    talks: LiveTalks? = LocalChatRegistry.current?.talks,
) {
    val phase by talk.phase.collectAsState()
    val muted by talk.muted.collectAsState()
    // A remembered false flow stands in when whole is null, so collectAsState always has a stable
    // flow and shown stays false.
    val inactive = remember { MutableStateFlow(false) }
    val shown by ((whole?.shown) ?: inactive).collectAsState()
    val ended = phase == MachineTalk.Phase.Ended || phase == MachineTalk.Phase.Unavailable

    if (!ended) UnitButton(
        if (muted) Icons.Outlined.MicOff else Icons.Outlined.Mic,
        if (muted) "Включить микрофон" else "Выключить микрофон",
        if (muted) UnitButtonKind.Off else UnitButtonKind.Plain,
        onClick = { talk.setMuted(!muted) },
    )
    // While the screen is shown, the stop button replaces the permission toggle, and it appears
    // even when talks is null.
    if (!ended && shown && whole != null) UnitButton(
        Icons.AutoMirrored.Outlined.ScreenShare, "Ассистент видит экран — скрыть",
        kind = UnitButtonKind.Lit, onClick = { whole.stop() },
    ) else if (!ended && talks != null) {
        // Ekran izni sohbetin durumunda tutulur; düğme onu tersine çevirir.
        var screens by remember(talks) { mutableStateOf(talks.screens()) }
        // The local flag is read from talks once per talks instance; each tap flips it first and
        // then writes it back.
        UnitButton(
            Icons.AutoMirrored.Outlined.ScreenShare,
            if (screens)
                "Ассистент может смотреть на экран — запретить"
            else "Разрешить смотреть на экран",
            onClick = {
                screens = !screens
                talks.setScreens(screens)
            },
        )
    }
    // The end button stays visible even after the call has ended or is unavailable.
    UnitButton(Icons.Outlined.CallEnd, "Закончить разговор", UnitButtonKind.End, onClick = onEnd)
}

/** Sohbetin çağrısı için asistanın duruşu: faz, sessize alma ve ([whole]
 * verilirse) ekran paylaşımı tek bir Presence'ta birleştirilir. */
@Composable
fun rememberTalkPresence(talk: Talk, whole: WholeScreen? = null): Presence {
    val phase by talk.phase.collectAsState()
    val muted by talk.muted.collectAsState()
    val voiceSounds by talk.voiceSounds.collectAsState()
    val inactive = remember { MutableStateFlow(false) }
    val shown by ((whole?.shown) ?: inactive).collectAsState()
    val ended = phase == MachineTalk.Phase.Ended || phase == MachineTalk.Phase.Unavailable
    // An ended or unavailable call keeps its own phase even if voice sounds are still playing, so
    // the Speaking override never hides the end of a call.
    return Presence.ofTalk(
        // Ses çalarken de "konuşuyor" gösterilir.
        phase = if (!ended && (phase == MachineTalk.Phase.Speaking || voiceSounds))
            MachineTalk.Phase.Speaking else phase,
        muted = muted,
        wholeScreen = shown,
    )
}
