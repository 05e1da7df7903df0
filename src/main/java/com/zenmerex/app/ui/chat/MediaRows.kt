/*
 * Renders the media parts of a chat bubble. Voice and audio rows share one padding rule keyed on
 * whether the row is last, videos get a box sized by a bounded aspect ratio, and files get a size
 * line. The ownMenu helpers turn action lists into menu suppliers.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.ui.media.MusicRow
import com.zenmerex.app.ui.media.VoiceMessageRow

private val PadH = 14.dp
private val PadBottom = 6.dp

/**
 * An empty list yields null, so the caller gets no menu at all. Otherwise the lambda returns the
 * captured list.
 */
internal fun ownMenu(actions: List<MessageAction>): (() -> List<MessageAction>)? =
    actions.takeIf { it.isNotEmpty() }?.let { kept -> { kept } }

/**
 * Actions are looked up when the menu opens, using photo index i.
 */
internal fun ownMenu(p: BubblePhotos, i: Int): () -> List<MessageAction> = { p.actions(i) }

/**
 * Only the last row gets the larger bottom gap, which leaves room under it for the meta line.
 */
private fun PlayerRowPadding(last: Boolean): Modifier =
    Modifier.padding(
        start = 10.dp,
        top = 10.dp,
        end = PadH,
        bottom = if (last) PadBottom else 4.dp,
    )

/** A voice reply's row in the bubble: the voice player with its track and the time [meta] of the last row. */
@Composable
internal fun VoiceRow(v: BubbleVoice, mine: Boolean, ink: Color, meta: (@Composable () -> Unit)?, last: Boolean) =
    VoiceMessageRow(v.item, v.queue, mine, ink, meta, v.actions, v.enabled, PlayerRowPadding(last))

/** An audio attachment's row in the bubble: the track player with its detail line. */
@Composable
internal fun AudioRow(a: BubbleAudio, mine: Boolean, ink: Color, meta: (@Composable () -> Unit)?, last: Boolean) =
    MusicRow(a.item, a.queue, mine, ink, a.detail, meta, a.actions, a.enabled, PlayerRowPadding(last))

@Composable
internal fun VideoBlock(v: BubbleVideo, inset: Boolean) {
    var modifier: Modifier = Modifier
    if (inset) {
        // Padding comes before clip, so the rounded corners cut the inset content.
        modifier = modifier.padding(horizontal = 6.dp).clip(RoundedCornerShape(12.dp))
    }
    // Falls back to 16:9 when the size is unknown, then keeps the ratio within sane bounds.
    val ratio = if ((v.width ?: 0) > 0 && (v.height ?: 0) > 0) {
        // For example, 1920x1080 gives 1.78 and is kept, while 1080x1920 gives 0.5625 and is
        // raised to 0.62.
        v.width!!.toFloat() / v.height!!
    } else {
        16f / 9f
    }.coerceIn(0.62f, 1.8f)
    Box(
        modifier.fillMaxWidth().aspectRatio(ratio)
            .attachmentClicks(v.onOpen, "Смотреть", remember(v) { { v.actions } }),
    ) {
        v.draw(Modifier.fillMaxSize())
    }
}

/**
 * A non-null detail replaces the size and extension. The extension is kept only if it is 1 to 5
 * letters or digits, so "a.pdf" adds " PDF" and a name without a dot adds nothing. The saved
 * suffix is appended in both cases.
 */
fun fileSizeLine(f: BubbleFile): String {
    val base = f.detail ?: run {
        val size = PeopleFiles.sizeLabel(f.size)
        val ext = f.name.substringAfterLast('.', "")
            .takeIf { it.length in 1..5 && it.all(Char::isLetterOrDigit) }
        size + (ext?.uppercase(java.util.Locale.ROOT)?.let { " $it" } ?: "")
    }
    return base + if (f.saved) " · Сохранено" else ""
}
