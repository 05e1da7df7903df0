package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.ui.assistants.PresenceLine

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
    ) { floatingUnitBody(prefs, content, this) }
}
