/*
 * Lays out one chat message bubble as a column: the author and forward labels, a quote or source
 * slot, photo, video and round media, the text, an optional custom slot, voice, audio, file and
 * film rows, and a footer with reactions and time. Before composing, it measures each part (text
 * fit, label lines, file rows, time badge, reactions strip) and takes the largest as the bubble
 * width, capped at maxWidth. The time badge is drawn in at most one place, chosen by what ends the
 * bubble: over the last photo, after the text, on the last attachment row, in the reactions
 * footer, or alone at the bottom end.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.movies.FilmBubbleRow
import com.zenmerex.app.ui.theme.LocalExtraColors
import com.zenmerex.app.ui.video.TranscribeAt

private val PadH = 14.dp
private val PadTop = 8.dp
private val PadBottom = 6.dp
private val MetaGap = 10.dp
/**
 * Cap on the media column width in answer mode, where the bubble itself may grow wider than the
 * photo.
 */
private val AnswerPhotoMax = 440.dp
/**
 * Minimum bubble width whenever any attachment sits below the text, even if the measured rows are
 * narrower.
 */
private val AttachWidth = 252.dp
// Отступ текста строки файла: поля, иконка и горизонтальный паддинг пузыря.
private val FileInset = 10.dp + 44.dp + 10.dp + PadH
/**
 * Extra width added to a file's size line when the file is marked as saved.
 */
private val SavedMarkWidth = 14.dp

/**
 * Пузырь сообщения: текст, вложения, цитата, время и плашка реакций.
 */
@Composable
fun MediaMessageContent(
    mine: Boolean,
    maxWidth: Dp,
    text: String,
    time: String?,
    ticks: TickState?,
    ink: Color,
    style: TextStyle,
    quote: (@Composable (Modifier) -> Unit)?,
    media: List<BubbleAttachment>,
    forward: AnnotatedString? = null,
    reactions: MessageReactions? = null,
    author: AnnotatedString? = null,
    plain: Boolean = BubbleText.isPlain(text),
    typed: Boolean = true,
    timeMeta: (@Composable (Color) -> Unit)? = null,
    extraMeta: Dp = 0.dp,
    source: (@Composable (Modifier) -> Unit)? = null,
    below: (@Composable () -> Unit)? = null,
    answer: Boolean = false,
) {
    // Фото, видео и кружки идут над текстом, остальные вложения — под ним.
    val overText = media.filter { it.overText }
    // Filtering keeps the input order within each group, so the last item of belowText is the one
    // that carries the time.
    val belowText = media.filter { !it.overText }
    val files = belowText.filterIsInstance<BubbleAttachment.File>().map { it.value }
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val small = MaterialTheme.typography.labelSmall
    // Ширина «шильдика» времени вместе с дополнительной меткой.
    val metaWidth = if (time != null) rememberMetaWidth(time, ticks) else 0.dp
    // extraMeta lets the caller reserve room for something drawn next to the time, such as a
    // custom timeMeta.
    val metaReserve = metaWidth + extraMeta
    val hasReactions = reactions?.list?.isNotEmpty() == true
    val reactionsWidth = rememberReactionsWidth(reactions)
    val blank = text.isBlank()
    val noAttachments = belowText.isEmpty()
    // Photos fix the bubble width. photoBlockWidth derives it from maxWidth, and later steps force
    // the bubble to exactly this width unless answer is set.
    val photoWidth = if (overText.isNotEmpty()) photoBlockWidth(maxWidth) else null
    // Text wraps within the photo width minus both horizontal paddings, so text under a photo
    // never widens the bubble. For example, a 240dp photo leaves 212dp for text.
    val contentWidth = (if (answer || photoWidth == null) maxWidth else photoWidth) - PadH * 2
    val markdown = !blank && !plain
    // Markdown source is converted for display only when typed is set. Keying on text, typed and
    // markdown reruns the conversion only when one of them changes.
    val shown = remember(text, typed, markdown) { if (markdown && typed) MarkdownInput.forDisplay(text) else text }
    val fit =
        if (markdown) {
            rememberMarkdownFit(
                shown,
                style,
                contentWidth,
                if (!noAttachments) {
                    0.dp
                } else if (hasReactions) {
                    reactionsWidth + MetaGap + metaReserve
                } else {
                    metaReserve
                },
            )
        } else {
            // Plain text gets the time and reactions widths separately, and only when nothing
            // follows the text. The result's inline flag later decides whether the time sits on
            // the last line.
            rememberTextFit(
                text,
                style,
                contentWidth,
                if (noAttachments) metaReserve else 0.dp,
                if (noAttachments) reactionsWidth else 0.dp,
            )
        }
    // A quote or source slot keeps the content at least 140dp wide, so a short reply doesn't
    // squeeze it.
    val quoteMinWidth = if (quote == null && source == null) 0.dp else 140.dp
    val bodyMedium = MaterialTheme.typography.bodyMedium
    // Ширина самой длинной из строк «переслано» и автора.
    val labelWidth = remember(forward, author, bodyMedium, density) {
        // Each label is measured on a single line and padded by 1dp. When both labels are null the
        // width is 0.
        listOfNotNull(forward, author).maxOfOrNull {
            with(density) { measurer.measure(it, bodyMedium, maxLines = 1).size.width.toDp() } + 1.dp
        } ?: 0.dp
    }
    val titleStyle = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
    // Only these fields form the remember key, so file rows are remeasured when one of them
    // changes rather than on every recomposition.
    val fileKeys = files.map { listOf(it.name, it.size, it.saved, it.detail) }
    // Ширина самой широкой строки файла: имя или размер с меткой времени.
    val fileWidth = remember(fileKeys, titleStyle, small, metaReserve, density) {
        files.maxOfOrNull { f ->
            val nameWidth = with(density) { measurer.measure(f.name, titleStyle).size.width.toDp() }
            val sizeWidth = with(density) { measurer.measure(fileSizeLine(f), small).size.width.toDp() } +
                (if (f.saved) SavedMarkWidth else 0.dp)
            // A row needs the icon inset plus the wider of the name or the size line followed by
            // the time. For example, name 120dp, size 60dp and meta 40dp give 78 + max(120, 60 +
            // 10 + 40) + 1 = 199dp.
            FileInset + maxOf(nameWidth, sizeWidth + MetaGap + metaReserve) + 1.dp
        } ?: 0.dp
    }
    // Any below-text attachment forces at least AttachWidth, and a wider file row raises it
    // further.
    val attachWidth = maxOf(if (belowText.isNotEmpty()) AttachWidth else 0.dp, fileWidth)
    val footWidth = if (hasReactions) reactionsWidth + MetaGap + metaReserve + PadH * 2 else 0.dp
    val textWidth = fit?.width ?: 0.dp
    // Text, quote, label and meta widths are content widths, so both paddings are added to them;
    // attachWidth and footWidth already include them. For example, text 100dp and a quote give
    // max(128, 168, …) = 168dp.
    var bubbleWidth = maxOf(
        textWidth + PadH * 2,
        quoteMinWidth + PadH * 2,
        labelWidth + PadH * 2,
        attachWidth,
        metaReserve + PadH * 2,
        footWidth,
    )
    if (photoWidth != null) {
        // With photos and no answer, the bubble is exactly the photo width, whatever the labels or
        // files measured. In answer mode the bubble can only grow past the photo.
        bubbleWidth = if (answer) maxOf(bubbleWidth, photoWidth) else photoWidth
    }
    val columnWidth = bubbleWidth.coerceAtMost(maxWidth)
    // In answer mode, media stays at most 440dp wide even when the column is wider.
    val photoColumnWidth = if (answer) minOf(columnWidth, AnswerPhotoMax) else columnWidth
    val label = forward ?: author
    // framed tells the photo and video blocks that they don't own the whole bubble: something sits
    // above them, or the column is wider than the media.
    val framed = quote != null || source != null || label != null || photoColumnWidth < columnWidth
    // A caller-supplied timeMeta replaces the default badge. Without one, nothing is drawn when
    // time is null.
    val meta: @Composable (Color) -> Unit = timeMeta ?: { color ->
        if (time != null) {
            BubbleMeta(time, ticks, color)
        }
    }
    // Everywhere except the photo overlay, the time is drawn in the text color ink.
    val footMeta: @Composable () -> Unit = { meta(ink) }

    Column(Modifier.width(columnWidth)) {
        // hasTop tells the label rows whether a block follows them, which picks a 2dp gap or none.
        val hasTop = quote != null || source != null || media.isNotEmpty()
        author?.let {
            AppText(
                it,
                Modifier.padding(PadH, 8.dp, PadH, if (forward == null && !hasTop) 0.dp else 2.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = bodyMedium,
            )
        }
        // The forward line sits flush under the author when both exist; otherwise it starts 8dp
        // from the top.
        forward?.let {
            AppText(
                it,
                Modifier.padding(PadH, if (author != null) 0.dp else 8.dp, PadH, if (!hasTop) 0.dp else 2.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = bodyMedium,
            )
        }
        // A 6dp gap separates the quote from photos only when no source slot sits between them,
        // since the source adds its own gap.
        if (quote != null) {
            quote(
                Modifier
                    .fillMaxWidth()
                    .padding(8.dp, 8.dp, 8.dp, if (source == null && overText.isNotEmpty()) 6.dp else 0.dp),
            )
        }
        if (source != null) {
            source(
                Modifier
                    .fillMaxWidth()
                    .padding(PadH, PadTop, PadH, if (overText.isNotEmpty()) 6.dp else 0.dp),
            )
        }
        // Время ложится на последнее фото, если под ним больше ничего нет.
        val metaOnPhoto = blank && belowText.isEmpty() && !hasReactions && below == null && time != null
        overText.forEachIndexed { index, attachment ->
            val top = if (index > 0) {
                2.dp
            } else if (framed && label == null && quote == null && source == null) {
                6.dp
            } else {
                0.dp
            }
            // Each media item is laid out in the media column width, which can be narrower than
            // the bubble in answer mode.
            Box(Modifier.width(photoColumnWidth).padding(top = top)) {
                when (attachment) {
                    is BubbleAttachment.Photos -> PhotoGrid(attachment.value, framed)
                    is BubbleAttachment.Video -> AttachmentOwnMenu(ownMenu(attachment.value.actions)) {
                        VideoBlock(attachment.value, framed)
                    }
                    is BubbleAttachment.Round -> Box(
                        Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        attachment.value.draw(Modifier, TranscribeAt.Inside)
                    }
                    else -> Unit
                }
                // The overlay goes only on the last media item, drawn in white over a 42% black
                // scrim.
                if (metaOnPhoto && index == overText.lastIndex) {
                    Box(
                        Modifier
                            .align(Alignment.BottomEnd)
                            .padding(8.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.Black.copy(alpha = 0.42f))
                            .padding(horizontal = 7.dp, vertical = 2.dp),
                    ) {
                        meta(Color.White)
                    }
                }
            }
        }
        if (!blank && fit != null) {
            // Top padding is a full PadTop only when the text opens the bubble. Bottom padding is
            // applied only when the text ends it.
            val textModifier = Modifier.padding(
                PadH,
                if (label == null && quote == null && source == null && overText.isEmpty()) PadTop else 4.dp,
                PadH,
                if (noAttachments) PadBottom else 0.dp,
            )
            // Links in the user's own bubbles use the text color. Other bubbles use the theme's
            // extra link color, or the primary color when that is unspecified.
            val linkColor =
                if (mine) {
                    ink
                } else {
                    LocalExtraColors.current.link.takeIf { it.isSpecified } ?: MaterialTheme.colorScheme.primary
                }
            if (markdown) {
                Column(textModifier) {
                    MessageText {
                        MarkdownText(shown, mine, ink)
                    }
                    // The Markdown path never puts the time inline; it puts a footer under the
                    // text, and only when the text is the last block.
                    if (noAttachments && (time != null || hasReactions)) {
                        BubbleFoot(reactions, mine, ink, Modifier.padding(top = 2.dp), footMeta)
                    }
                }
            } else if (noAttachments) {
                // Only this branch passes reactions into the text. The time is drawn inline on the
                // last line only when the fit reports that it fits and a time exists.
                TextWithMeta(
                    rememberBubbleText(text, linkColor),
                    style,
                    ink,
                    fit.inline && time != null,
                    mine,
                    reactions,
                    textModifier,
                    footMeta,
                )
            } else {
                // With attachments below, the text carries no time or reactions; those move to the
                // last row or to the footer.
                Box(textModifier) {
                    MessageText {
                        AppText(rememberBubbleText(text, linkColor), color = ink, style = style)
                    }
                }
            }
        }
        // The custom slot gets bottom padding only when neither attachments nor reactions follow
        // it.
        below?.let {
            Box(
                Modifier.padding(
                    start = PadH,
                    end = PadH,
                    bottom = if (belowText.isEmpty() && !hasReactions) PadBottom else 0.dp,
                ),
            ) {
                it()
            }
        }
        // Время у последнего вложения, когда плашки реакций нет.
        val lastMeta = if (!hasReactions && time != null) footMeta else null
        belowText.forEachIndexed { index, attachment ->
            val last = index == belowText.lastIndex
            // Only the last row receives the time, and each row is told whether it is the last
            // one.
            val rowMeta = if (last) lastMeta else null
            when (attachment) {
                is BubbleAttachment.Voice -> AttachmentOwnMenu(ownMenu(attachment.value.actions)) {
                    VoiceRow(attachment.value, mine, ink, rowMeta, last)
                }
                is BubbleAttachment.Audio -> AttachmentOwnMenu(ownMenu(attachment.value.actions)) {
                    AudioRow(attachment.value, mine, ink, rowMeta, last)
                }
                is BubbleAttachment.File -> AttachmentOwnMenu(ownMenu(attachment.value.actions)) {
                    FileRow(attachment.value, mine, ink, rowMeta, last)
                }
                is BubbleAttachment.Film -> FilmBubbleRow(attachment.link, ink, rowMeta, last)
                else -> Unit
            }
        }
        // The reactions footer appears here only when the text branch didn't draw it, that is,
        // when the text is blank or attachments follow it.
        if (hasReactions && (blank || !noAttachments)) {
            BubbleFoot(
                reactions,
                mine,
                ink,
                Modifier.padding(horizontal = PadH, vertical = PadBottom),
                footMeta,
            )
        } else if (blank && media.isEmpty() && time != null) {
            // A blank message with no media shows only the time, aligned to the end.
            Box(Modifier.align(Alignment.End).padding(horizontal = PadH, vertical = PadBottom)) {
                footMeta()
            }
        }
    }
}
