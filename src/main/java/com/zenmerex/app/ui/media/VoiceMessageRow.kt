/*
 * Draws a chat voice message as a round play/pause button, a waveform seek track with a time and
 * speed line beneath it, and an optional transcript. Playback state comes from
 * rememberNow(item.id). Each readout falls back to the message's own data when that state is null.
 * Control actions go to the global NowPlaying, passing the item id and the queue supplier.
 */
package com.zenmerex.app.ui.media

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.voice.VoiceTranscriber
import com.zenmerex.app.ui.chat.MessageAction
import com.zenmerex.app.ui.chat.attachmentClicks
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.people.Waveform

/**
 * Голосовое сообщение в пузыре чата: воспроизведением управляет глобальный [NowPlaying].
 *
 * Главное действие, «слушать / пауза», - круглый пузырь рядом с дорожкой и прогрессом.
 * Дорожка-осциллограмма показывает прогресс и перематывает запись.
 */
@Composable
fun VoiceMessageRow(
    item: PlayItem,
    queue: () -> List<PlayItem>,
    mine: Boolean,
    ink: Color,
    meta: (@Composable () -> Unit)? = null,
    actions: List<MessageAction> = emptyList(),
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Nullable player state for this item; every playback-dependent value below is read from it
    // with a fallback.
    val now = rememberNow(item.id)
    // True only when state exists and reports playing, so a null state counts as paused.
    val playing = (now?.playing == true)
    // Длина - по играющему файлу, если она известна; иначе - из самого сообщения.
    val durationMs = now?.durationMs?.takeIf { it > 0L } ?: item.durationMs

    // Set by SpeedChip's third argument and cleared by the sheet's dismissal or by the null-state
    // reset at the end.
    var speedSheet by remember { mutableStateOf(false) }
    // Распознавание речи - только если транскрайбер есть и строка активна.
    val transcriber = LocalVoiceTranscriber.current.takeIf { enabled }

    Column(modifier = modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // При неактивной строке круглая кнопка не управляет плеером.
            val play: (() -> Unit)? = if (enabled) remember(item, queue) { { NowPlaying.toggle(item.id, queue) } } else null
            // The clip comes before attachmentClicks, so the click modifier is confined to the
            // circle. The label follows playing, and actions are passed as a lambda, so the list
            // is read when it is needed.
            BubbleRoundButton(mine, ink, modifier = Modifier.clip(CircleShape).attachmentClicks(
                play, if (playing) "Пауза" else "Слушать",
                { actions },
            )) { c -> PlayGlyph(playing, now?.loading == true, c) }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // Дорожка рисует воспроизведённую долю записи и перематывает её.
                val progress = now?.progress ?: 0f
                // Keyed on now and durationMs, so the lambda is rebuilt on each state change and
                // never seeks with a stale state or length.
                val seek = remember(now, item, queue, durationMs) {
                    { fraction: Float -> seekOrStart(now, item, queue, fraction, durationMs) }
                }
                // Without player state the waveform gets 0 whatever fraction SeekArea reports, so
                // an idle message shows no progress.
                SeekArea(progress, durationMs, seek, Modifier.height(26.dp).fillMaxWidth(), enabled = enabled) { fraction, _ ->
                    Waveform(item.wave, progress = if (now != null) fraction else 0f,
                        ink = ink,
                        modifier = Modifier.height(26.dp).fillMaxWidth())
                }
                // Время и скорость — строкой под дорожкой.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shows the position while in the player, otherwise the total length; an idle
                    // 65000 ms message shows its full duration.
                    AppText(
                        playClock(now?.positionMs ?: durationMs),
                        style = MaterialTheme.typography.labelSmall,
                        color = ink.copy(alpha = 0.72f),
                    )
                    // Чип скорости - после времени, только пока запись в плеере.
                    now?.let {
                        SpeedChip(it.speed, NowPlaying::cycleSpeed, { speedSheet = true },
                            ink.copy(alpha = 0.85f),
                            Modifier.padding(start = 4.dp).height(24.dp))
                    }
                    // The weighted spacer pushes meta to the far end of the line.
                    Spacer(Modifier.weight(1f))
                    meta?.invoke()
                }
            }
            // A null transcriber, which includes every disabled row, hides both the button and the
            // transcript below.
            if (transcriber != null) TranscriptButton(transcriber, item, mine, ink)
        }
        if (transcriber != null) VoiceTranscript(transcriber, item, ink)
    }
    // If the sheet flag is still set after the state disappears, it is cleared, so the sheet does
    // not reopen when this item plays again.
    if (speedSheet) {
        now?.let { st -> SpeedSheet(speed = st.speed, onChange = NowPlaying::setSpeed, onDismiss = { speedSheet = false }) }
            ?: run { speedSheet = false }
    }
}
