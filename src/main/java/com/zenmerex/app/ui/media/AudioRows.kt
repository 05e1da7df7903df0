package com.zenmerex.app.ui.media

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.NowState
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.voice.VoiceTranscriber
import com.zenmerex.app.ui.theme.LocalChatStyle
import com.zenmerex.app.ui.theme.LocalExtraColors

/** Средство распознавания речи, доступное через композицию. */
val LocalVoiceTranscriber = compositionLocalOf<VoiceTranscriber?> { null }

/** Состояние проигрывания ТОЛЬКО для данного трека: null, если играет другой
 *  трек или проигрывание завершилось ошибкой. */
@Composable
internal fun rememberNow(itemId: String): NowState? {
    val now by NowPlaying.state.collectAsState()
    // Matching the id alone is not enough: an errored state also counts as not playing, so a seek
    // on a failed track restarts it instead of seeking.
    return now?.takeIf { it.item.id == itemId && it.error == null }
}

/** Если трек уже играет — перематываем, иначе запускаем его с нужной позиции. */
internal fun seekOrStart(now: NowState?, item: PlayItem, queueProvider: () -> List<PlayItem>, fraction: Float, durationMs: Long) {
    // Fraction is not clamped here. For example, 0.25 of 200000 ms gives 50000 ms, and a zero
    // duration always gives 0.
    val posMs = (fraction * durationMs).toLong()
    // A null state means this track is not the current one, so toggle starts it at the chosen
    // position with the supplied queue rather than seeking the other track.
    if (now != null) NowPlaying.seekTo(posMs) else NowPlaying.toggle(item.id, queueProvider, posMs)
}

/** Круглая кнопка аудио-бабла: содержимое центрируется в круге заданного размера. */
@Composable
fun BubbleRoundButton(
    mine: Boolean,
    ink: Color,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    content: @Composable (bubbleFg: Color) -> Unit,
) {
    // Own bubbles fill the circle with the bubble ink, others with primary.
    val brand = if (mine) ink else MaterialTheme.colorScheme.primary
    // Для своего пузыря цвет содержимого — первый цвет аккорда; без аккорда —
    // userBubble, если он задан и отличается от фона, иначе primary.
    val on = if (mine) {
        val chat = LocalChatStyle.current
        chat.look.outColors.firstOrNull()?.let { Color(it) }
            ?: LocalExtraColors.current.userBubble.takeIf { it.isSpecified && it != ink }
            ?: MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onPrimary
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(brand),
        contentAlignment = Alignment.Center,
    ) { content(on) }
}
