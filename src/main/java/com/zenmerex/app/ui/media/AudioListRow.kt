/*
 * Renders one audio row with a round play/pause button, an optional download badge, a one-line
 * title and a one-line subtitle. The playback state `now` for this item's id drives the button
 * glyph, the badge and the subtitle. A click on the button hands the item id and the queue lambda
 * to `NowPlaying.toggle`.
 */
package com.zenmerex.app.ui.media

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.ui.common.AppText

/** Строка аудио: кнопка слушать/пауза, значок скачивания, название и подзаголовок
 *  (во время воспроизведения — позиция и длительность). */
@Composable
fun AudioListRow(
    item: PlayItem,
    queue: () -> List<PlayItem>,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    /** дополнительное содержимое справа */
    trailing: @Composable () -> Unit = {},
) {
    val now = rememberNow(item.id)
    // `playing` is true only when `now` is non-null and its playing flag is set, so a null state
    // counts as not playing.
    val playing = now?.playing == true
    val hasCopy = rememberHasCopy(item, now)

    Row(
        modifier = modifier.fillMaxWidth().heightIn(min = 56.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            val primary = MaterialTheme.colorScheme.onSurface
            BubbleRoundButton(
                false,
                primary,
                Modifier.clip(CircleShape).clickable(onClickLabel = if (playing) "Пауза" else "Слушать") {
                    NowPlaying.toggle(item.id, queue)
                },
            ) { color ->
                PlayGlyph(playing, now?.loading == true, color)
            }
            // если ещё не на телефоне и не играет (при play своя индикация) --> скачать
            if (!hasCopy && now == null) {
                // The badge shows only when there is no copy and `now` is null. It is aligned to
                // the Box's bottom-end corner, so it overlaps the button.
                DownloadBadge(false, MaterialTheme.colorScheme.onSurface, Modifier.align(Alignment.BottomEnd))
            }
        }
        Spacer(Modifier.width(14.dp))
        // `weight(1f)` gives the text column the remaining width, so `trailing` keeps its own size
        // and long text ellipsizes.
        Column(Modifier.weight(1f)) {
            AppText(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The subtitle is replaced only when the duration is positive. For example, position
            // 65000 and duration 200000 give "playClock(65000) / playClock(200000)"; a zero
            // duration falls back to `subtitle`.
            val sub = if (now != null && now.durationMs > 0) "${playClock(now.positionMs)} / ${playClock(now.durationMs)}" else subtitle
            AppText(sub, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        // `trailing` is drawn last, at the row's right edge.
        trailing()
    }
}
