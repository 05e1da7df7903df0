/*
 * Provides the voice chat UI pieces: a picker for which screen window the assistant sees, an
 * avatar that pulses while the talk phase is Speaking or Hearing, a milliseconds-to-seconds
 * formatter and a title for each talk phase. The window row reads the chosen window from windows
 * and fetches the window list once, and a pick goes back through windows.choose. TalkFace takes
 * its mood from Presence.ofTalk and passes it, with the pulse scale, to AssistantAvatar.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow

@Composable
internal fun ScreenWindowRow(windows: ScreenWindows) {
    val chosen by windows.chosen.collectAsState()
    var list by remember { mutableStateOf(emptyList<ScreenWindow>()) }
    // The list is fetched once per windows instance, and until the fetch returns, only the null
    // option and any chosen window are offered.
    LaunchedEffect(windows) { list = windows.list() }
    // The chosen window is still offered when the current listing no longer contains it.
    val options = listOf(Option<ScreenWindow?>(null, "Весь экран", "Тот, на котором мышь")) +
        (list + listOfNotNull(chosen?.takeIf { it !in list })).map { Option<ScreenWindow?>(it, it.title) }
    PickerRow("Что видит ассистент", options, chosen) { windows.choose(it) }
}

@Composable
fun TalkFace(name: String, avatar: String?, phase: MachineTalk.Phase, size: Dp) {
    val mood = Presence.ofTalk(phase).pose.mood
    val active = phase == MachineTalk.Phase.Speaking || phase == MachineTalk.Phase.Hearing
    val transition = rememberInfiniteTransition()
    // When the phase is inactive, the target equals the start, so the scale stays at 1; when
    // active, it swings between 1 and 1.05, reversing every 600 ms.
    val scale by transition.animateFloat(
        initialValue = 1f,
        targetValue = if (active) 1.05f else 1f,
        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse),
    )
    AssistantAvatar(name, avatar, size, Modifier.scale(scale).size(size), mood = mood)
}

internal fun seconds(ms: Int): String {
    val whole = ms / 1000
    val rest = ms % 1000
    // Tenths are truncated, not rounded, so 1250 gives "1,2" and 1999 gives "1,9", while whole
    // seconds such as 3000 drop the fraction.
    return (if (rest == 0) "$whole" else "$whole,${rest / 100}") + " с"
}

/**
 * The when has no else branch, so it must name every phase to compile.
 */
fun phaseTitle(phase: MachineTalk.Phase): String = when (phase) {
    MachineTalk.Phase.Connecting -> "Подключаюсь…"
    MachineTalk.Phase.Listening -> "Слушаю"
    MachineTalk.Phase.Hearing -> "Слышу вас…"
    MachineTalk.Phase.Thinking -> "Думаю…"
    MachineTalk.Phase.Speaking -> "Говорю"
    MachineTalk.Phase.Unavailable -> "Голос недоступен"
    MachineTalk.Phase.Ended -> "Разговор закончен"
}
