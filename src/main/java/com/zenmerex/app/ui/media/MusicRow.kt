/*
 * Renders one audio track row inside a chat message: a 48 dp cover or a round button that toggles
 * playback through NowPlaying, then the title with an optional actions menu, then a seek bar or
 * the artist, then a time line with optional trailing meta. Live playback state comes from
 * rememberNow keyed by the item id. Tags fall back from that state to NowPlaying.known, and
 * duration falls back from the state to the tags to the item itself. The queue stays a lambda and
 * is handed on unchanged to NowPlaying.toggle and seekOrStart.
 */
package com.zenmerex.app.ui.media

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.ui.chat.MessageAction
import com.zenmerex.app.ui.chat.MessageActionsMenu
import com.zenmerex.app.ui.chat.attachmentClicks
import com.zenmerex.app.ui.common.AppText

/**
 * Строка трека: обложка (или круглая кнопка) запускает/ставит на паузу, рядом — название
 * с меню действий, под ним — полоса перемотки для текущего трека или исполнитель, ниже —
 * время и [meta].
 */
@Composable
fun MusicRow(
    item: PlayItem,
    queue: () -> List<PlayItem>,
    mine: Boolean,
    ink: Color,
    detail: String?,
    meta: (@Composable () -> Unit)? = null,
    actions: List<MessageAction> = emptyList(),
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val now = rememberNow(item.id)
    // Теги из уже известных трекам данных — запасной источник, если трек сейчас не загружен.
    val known by NowPlaying.known.collectAsState()
    // Tags from the live state win. Otherwise the known map is looked up by id, and the result is
    // null when neither has an entry.
    val tags = now?.tags ?: known[item.id]
    val playing = now?.playing == true
    // A live duration of zero or less is skipped. For example, a state duration of 0 with tags
    // holding 215000 gives 215000; without tags, item.durationMs is used.
    val durationMs = now?.durationMs?.takeIf { it > 0 } ?: tags?.durationMs ?: item.durationMs
    val hasCopy = rememberHasCopy(item, now)
    // Set to true by the more button and back to false by the menu's dismiss callback.
    var menuOpen by remember { mutableStateOf(false) }
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The same handler, or null when the row is disabled, is passed to whichever cover variant
        // is drawn below.
        val play: (() -> Unit)? = if (enabled) { { NowPlaying.toggle(item.id, queue) } } else null
        val cover = rememberCover(tags)
        // Обложка с бейджем скачивания в нижнем правом углу.
        Box(contentAlignment = Alignment.TopStart) {
            // When rememberCover yields no bitmap, the branch below falls back to a round button
            // drawn in the bubble colours.
            if (cover != null) {
                val coverDescription = if (playing) "Пауза" else "Слушать"
                Box(
                    Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .attachmentClicks(play, coverDescription, { actions }),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        bitmap = cover, contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        contentScale = ContentScale.Crop,
                    )
                    // The translucent black layer sits over the artwork so the white glyph has a
                    // dark backdrop.
                    Box(
                        modifier = Modifier.size(48.dp).background(Color.Black.copy(alpha = 0.32f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Shows pause or play from the playing flag, plus the loading state of the
                        // current track.
                        PlayGlyph(playing, now?.loading == true, Color.White)
                    }
                }
            } else {
                val coverDescription = if (playing) "Пауза" else "Слушать"
                BubbleRoundButton(mine, ink, Modifier.clip(CircleShape).attachmentClicks(
                    play, coverDescription, { actions },
                ), 48.dp) { c -> PlayGlyph(playing, now?.loading == true, c, 30.dp) }
            }
            // The badge appears only while the item has no local copy and has no live playback
            // state.
            if (!hasCopy && now == null) DownloadBadge(mine, ink, Modifier.align(Alignment.BottomEnd))
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Prefers the tag title and falls back to the item name. Weight 1 lets the title
                // shrink and ellipsize so the menu button keeps its space.
                AppText(tags?.title ?: item.name, Modifier.weight(1f), ink,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium)
                // The button and menu exist only when there are actions. The wrapping Box anchors
                // the menu to the button.
                if (actions.isNotEmpty()) Box(contentAlignment = Alignment.TopStart) {
                    Box(Modifier.size(24.dp).clip(CircleShape)
                        .clickable(onClickLabel = "Действия") { menuOpen = true },
                        contentAlignment = Alignment.Center) {
                        Icon(Icons.Rounded.MoreVert, "Действия: " + item.name, Modifier.size(20.dp), ink.copy(alpha = 0.72f))
                    }
                    MessageActionsMenu(menuOpen, { menuOpen = false }, { actions })
                }
            }
            // The seek bar replaces the artist line only for a track with live state. A chosen
            // position goes to seekOrStart together with the same durationMs used for the label.
            if (now != null) SeekArea(now.progress, durationMs, { seekOrStart(now, item, queue, it, durationMs) },
                Modifier.fillMaxWidth().height(20.dp)) { shown, _ ->
                Box(Modifier.fillMaxWidth().height(20.dp), contentAlignment = Alignment.Center) {
                    SeekLine(shown, ink, Modifier, true)
                }
            }
            else AppText(tags?.artist ?: "Неизвестен", color = ink.copy(alpha = 0.72f),
                overflow = TextOverflow.Ellipsis, maxLines = 1,
                style = MaterialTheme.typography.labelMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Without live state, the clock counts from zero.
                val elapsed = now?.positionMs ?: 0L
                // With a known duration, the text shows elapsed and total, e.g. playClock(62000) +
                // " / " + playClock(215000). Without one, it shows detail, or the elapsed clock
                // when detail is null.
                AppText(if (durationMs > 0) playClock(elapsed) + " / " + playClock(durationMs) else detail ?: playClock(elapsed),
                    color = ink.copy(alpha = 0.72f), maxLines = 1, style = MaterialTheme.typography.labelSmall)
                // The weighted spacer pushes meta to the end of the row.
                Spacer(Modifier.weight(1f))
                meta?.invoke()
            }
        }
    }
}
