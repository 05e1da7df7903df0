package com.zenmerex.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ScreenShare
import androidx.compose.material.icons.outlined.CallEnd
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.voice.MachineTalk
import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.ui.assistants.UnitButton
import com.zenmerex.app.ui.assistants.UnitButtonKind
import kotlinx.coroutines.flow.MutableStateFlow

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
        sharing = shown,
    )
}
