package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.model.Reaction
import com.zenmerex.app.core.text.SafeLinks
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.emoji.EmojiCatalogCache
import com.zenmerex.app.ui.emoji.EmojiFamily
import com.zenmerex.app.ui.emoji.rememberEmojiText
import com.zenmerex.app.ui.emoji.withEmojiFont
import com.zenmerex.app.ui.theme.LocalAppTokens
import com.zenmerex.app.ui.theme.LocalChatStyle
import com.zenmerex.app.ui.theme.LocalExtraColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil

val BubbleTail = 6.dp
internal val Round = 20.dp
internal val Tight = 6.dp
internal val TailRise = 14.dp
private val Edge = 16.dp

/** Боковые отступы ряда реплики: со стороны хвоста меньше на его ширину. */
internal fun Modifier.bubbleRow(mine: Boolean): Modifier =
    padding(
        start = if (mine) Edge else Edge - BubbleTail,
        end = if (mine) Edge - BubbleTail else Edge,
    )

/** Зазор между реакциями и метой в подвале и между текстом и метой в последней строке. */
private val MetaGap = 10.dp

/** Добавка к высоте текста, когда мета стоит в его последней строке. */
private val MetaDrop = 3.dp

/** Отступ тела реплики со стороны хвоста пузыря на ширину хвоста. */
internal fun Modifier.bubbleBody(mine: Boolean): Modifier =
    padding(
        start = if (mine) 0.dp else BubbleTail,
        end = if (mine) BubbleTail else 0.dp,
    )

/**
 * The time uses the 24-hour format and the default time zone of the device.
 */
internal fun bubbleClock(atMs: Long): String =
    SimpleDateFormat("HH:mm", Locale.forLanguageTag("ru")).format(Date(atMs))

/** Момент со словами — для экрана просмотра: «17 мая, 18:40». */
internal fun viewerWhen(atMs: Long): String =
    SimpleDateFormat("d MMMM, HH:mm", Locale.forLanguageTag("ru")).format(Date(atMs))

/** Метка «время + галочка»; [ink] — базовый цвет, от него берутся полупрозрачные оттенки. */
@Composable
internal fun BubbleMeta(
    time: String,
    ticks: TickState?,
    ink: Color,
    modifier: Modifier = Modifier,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        AppText(
            time,
            style = MaterialTheme.typography.labelSmall,
            color = ink.copy(alpha = 0.72f),
            maxLines = 1,
        )
        if (ticks != null) {
            // This 3dp spacer is included in the width from rememberMetaWidth.
            Spacer(Modifier.width(3.dp))
            MessageTicks(
                state = ticks,
                tint = ink.copy(alpha = if (ticks == TickState.Read) 0.95f else 0.78f),
                height = 9.5.dp,
                error = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/** Ширина метки [BubbleMeta]: время плюс галочка с отступом перед ней. */
@Composable
internal fun rememberMetaWidth(time: String, ticks: TickState?): Dp {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer(cacheSize = 4)
    val style = MaterialTheme.typography.labelSmall
    return remember(time, ticks, style, density) {
        val timeW = with(density) { measurer.measure(time, style).size.width.toDp() }
        val tickW = when (ticks) {
            null -> 0.dp
            // двойная галочка шире одиночной — как в разметке BubbleMeta
            TickState.Read -> 3.dp + 9.5.dp * 1.9f
            TickState.Sent -> 3.dp + 9.5.dp * 1.4f
            else -> 3.dp + 13.dp
        }
        timeW + tickW
    }
}

/**
 * Имя автора реакции: свои реакции всегда «вы», реакции агента — его имя,
 * остальные — имя автора или «собеседник».
 */
private fun authorOf(r: Reaction, agentName: String): String = when {
    // The user's own reaction wins over the agent check.
    r.mine -> "вы"
    r.by == "agent" -> agentName
    else -> r.name ?: "собеседник"
}

/** Внутренний отступ пилюли реакции; учитывается и в [rememberReactionsWidth]. */
private val ChipPad = 8.dp
private val ChipGap = 6.dp
private val ChipHeight = 26.dp
private val ChipEmoji = 15.sp

/**
 * Реакции под пузырём, сгруппированные по эмодзи: пилюля с эмодзи и, если реакций
 * больше одной, счётчиком. Нажатие ставит или убирает свою реакцию.
 */
@Composable
internal fun BubbleReactions(
    r: MessageReactions,
    mine: Boolean,
    ink: Color,
    modifier: Modifier = Modifier,
) {
    val list = r.list
    if (list.isEmpty()) return
    // На своей реплике пилюля окрашена цветом текста пузыря, на чужой — primary.
    val chip = if (mine) ink else MaterialTheme.colorScheme.primary
    val chipInk = if (mine) bubbleFillColor() else MaterialTheme.colorScheme.onPrimary
    // groupBy keeps first-seen order, so chip order follows the first reaction of each emoji.
    // rememberReactionsWidth groups the same way.
    val groups = list.groupBy { it.emoji }
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(ChipGap),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        for ((emoji, group) in groups) {
            // A group holding the user's own reaction is drawn filled, and tapping it clears the
            // reaction instead of picking this emoji.
            val onChip = group.any { it.mine }
            // последняя реакция группы задаёт ключ появления пилюли
            val spawn = group.last()
            val animate = r.fresh(spawn.key)
            // Only a fresh reaction starts from zero. Keying on spawn.key restarts the pop when a
            // newer reaction becomes the group's last.
            val scale = remember(spawn.key) { Animatable(if (animate) 0f else 1f) }
            LaunchedEffect(spawn.key) {
                if (animate) scale.animateTo(1f, spring(dampingRatio = Spring.DampingRatioMediumBouncy))
            }
            val who = group.joinToString(", ") { authorOf(it, r.agentName) }
            // Without a pick callback the chips are not clickable.
            val pick = r.pick?.pick
            Row(
                Modifier
                    .graphicsLayer {
                        scaleX = scale.value
                        scaleY = scale.value
                        // The bouncy spring overshoots past 1, so alpha is clamped to stay within
                        // 0..1.
                        alpha = scale.value.coerceIn(0f, 1f)
                    }
                    .height(ChipHeight)
                    .clip(RoundedCornerShape(50))
                    .background(if (onChip) chip else chip.copy(alpha = 0.16f))
                    .then(
                        pick?.let { onPick ->
                            Modifier.clickable(
                                onClickLabel = if (onChip) "Убрать реакцию" else "Поставить $emoji",
                            ) { onPick(if (onChip) null else emoji) }
                        } ?: Modifier,
                    )
                    .semantics {
                        contentDescription = "$emoji — $who"
                    }
                    .padding(horizontal = ChipPad),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppText(
                    emoji,
                    fontSize = ChipEmoji,
                )
                // The count is shown only for two or more reactions; a single one shows just the
                // emoji.
                if (group.size > 1) {
                    Spacer(Modifier.width(3.dp))
                    AppText(
                        group.size.toString(),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = if (onChip) chipInk else chip,
                    )
                }
            }
        }
    }
}

/**
 * Заливка своего пузыря: исходящий цвет look, иначе userBubble темы, иначе primary.
 * Ею окрашен счётчик на своей пилюле.
 */
@Composable
private fun bubbleFillColor(): Color =
    LocalChatStyle.current.run { look.outColors.firstOrNull()?.let { Color(it) } }
        ?: LocalExtraColors.current.userBubble.takeIf { it != Color.Unspecified }
        ?: MaterialTheme.colorScheme.primary

/**
 * Ширина строки реакций в одну линию: пилюли с отступами, эмодзи и счётчиками
 * плюс зазоры [ChipGap] между ними.
 */
@Composable
internal fun rememberReactionsWidth(r: MessageReactions?): Dp {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
    val groups =
        (r?.list ?: emptyList()).groupBy { it.emoji }.map { (emoji, g) -> emoji to g.size }
    val family = EmojiFamily
    val emojiChars = EmojiCatalogCache.value
    // The emoji font and catalog are keys so widths are remeasured once they change.
    return remember(groups, labelStyle, density, family, emojiChars) {
        // Zero width for no reactions is what lets rememberTextFit place the meta inline.
        if (groups.isEmpty()) return@remember 0.dp
        with(density) {
            var total = 0.dp
            for ((emoji, n) in groups) {
                val emojiW = measurer.measure(
                    withEmojiFont(AnnotatedString(emoji)),
                    TextStyle(fontSize = ChipEmoji),
                ).size.width.toDp()
                val countW =
                    if (n > 1) 3.dp + measurer.measure(n.toString(), labelStyle).size.width.toDp() else 0.dp
                // Each chip adds 2dp on top of its measured content. Worked example: emoji 20dp
                // alone is 16 + 20 + 2 = 38. With count width 7 it is 16 + 20 + 10 + 2 = 48. Plus
                // a gap of 6, the row totals 92dp.
                total = total + ChipPad * 2 + emojiW + countW + 2.dp
            }
            total + ChipGap * (groups.size - 1) // зазоры между пилюлями
        }
    }
}

/**
 * Подвал пузыря: реакции и время в одном ряду, когда хватает ширины, иначе мета под
 * реакциями, прижатая к правому краю.
 */
@Composable
internal fun BubbleFoot(
    reactions: MessageReactions?,
    mine: Boolean,
    ink: Color,
    modifier: Modifier = Modifier,
    meta: @Composable () -> Unit,
) {
    if (reactions == null || reactions.list.isEmpty()) {
        // Without reactions the meta sits alone at the right edge.
        Box(modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) { meta() }
        return
    }
    val density = LocalDensity.current
    // The gap is converted outside the policy, and the remember key rebuilds the policy when
    // density changes.
    val gapPx = with(density) { MetaGap.roundToPx() }
    val layout = remember(gapPx) {
        MeasurePolicy { measurables, constraints ->
            // Мета меряется без ограничений, реакции получают всю ширину.
            val metaP = measurables[1].measure(Constraints())
            val maxWidth = constraints.maxWidth.takeIf { it != Constraints.Infinity }
            val reactP = measurables[0].measure(
                Constraints(maxWidth = maxWidth ?: Constraints.Infinity),
            )
            // With unbounded width the row never wraps. Otherwise, for example, 120 + 10 + 50 =
            // 180 ≤ 200 keeps them in one row, while 160 + 10 + 50 does not.
            val inOneRow = maxWidth == null || reactP.width + gapPx + metaP.width <= maxWidth
            val width = maxWidth ?: (reactP.width + gapPx + metaP.width)
            val height = if (inOneRow) maxOf(reactP.height, metaP.height)
            else reactP.height + metaP.height
            layout(width, height) {
                // В одном ряду реакции по центру высоты; иначе сверху, а мета внизу справа.
                val reactY = if (inOneRow) (height - reactP.height) / 2 else 0
                reactP.place(0, reactY)
                // The meta always sits at the bottom-right, both beside the reactions and below
                // them.
                metaP.place(width - metaP.width, height - metaP.height)
            }
        }
    }
    // Child order is the measurable order: reactions first, then the meta.
    Layout({
        Box(contentAlignment = Alignment.TopStart) { BubbleReactions(reactions, mine, ink) }
        Box(contentAlignment = Alignment.TopStart) { meta() }
    }, modifier.fillMaxWidth(), layout)
}

/**
 * Ширина текстового пузыря и то, помещается ли мета в последнюю строку текста.
 * Для пустого текста — null.
 */
@Composable
internal fun rememberTextFit(
    text: String,
    style: TextStyle,
    inner: Dp,
    metaWidth: Dp,
    reactionsWidth: Dp,
): TextFit? {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val emojiText = rememberEmojiText(AnnotatedString(text))
    return remember(emojiText, style, inner, metaWidth, reactionsWidth, density) {
        // Blank text, including whitespace only, yields no fit.
        if (text.isBlank()) return@remember null
        with(density) {
            val layout = measurer.measure(
                emojiText,
                style,
                constraints = Constraints(maxWidth = inner.roundToPx().coerceAtLeast(1)),
            )
            // The text is not blank, so there is at least one line and maxOf does not throw.
            val widest = (0 until layout.lineCount).maxOf { layout.getLineRight(it) - layout.getLineLeft(it) }
            val lastRight = layout.getLineRight(layout.lineCount - 1)
            // Мета встаёт в последнюю строку, только если реакций нет и ей хватает места.
            val inline = reactionsWidth == 0.dp &&
                MetaGap.toPx() + lastRight + metaWidth.toPx() <= inner.toPx()
            // Worked example: with inner 240dp, reactions 100dp and meta 40dp, the footer needs
            // min(240, 10 + 100 + 40) = 150dp, so the bubble is never narrower than its footer
            // row.
            var foot = if (reactionsWidth > 0.dp) {
                minOf(inner.toPx(), (MetaGap + reactionsWidth + metaWidth).toPx())
            } else {
                metaWidth.toPx()
            }
            // With inline meta, the bubble must hold the last line plus the gap plus the meta. For
            // example, lastRight 150px, gap 10px and meta 40px give 200px.
            if (inline) foot = metaWidth.toPx() + (lastRight + MetaGap.toPx())
            // The width is rounded up and one extra dp is added so that re-measuring at this width
            // does not wrap the last line differently.
            TextFit(ceil(maxOf(widest, foot)).toInt().toDp() + 1.dp, inline)
        }
    }
}

/**
 * Ширина markdown-пузыря: по плоскому тексту, если он есть, иначе вся доступная ширина;
 * не уже подвала [foot]. Мета всегда под текстом. Для пустого текста — null.
 */
@Composable
internal fun rememberMarkdownFit(
    markdown: String,
    style: TextStyle,
    inner: Dp,
    foot: Dp,
): TextFit? {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val family = EmojiFamily
    val emojiChars = EmojiCatalogCache.value
    return remember(markdown, style, inner, foot, density, family, emojiChars) {
        if (markdown.isBlank()) return@remember null
        with(density) {
            // This is at least one pixel even when inner rounds to zero or below.
            val goalPx = inner.roundToPx().coerceAtLeast(1)
            val rules = BubbleText.plain(markdown)
            val corePx =
                rules?.let { BubbleText.hugPx(measurer, it, style, goalPx, 2.dp.roundToPx()) }
                    ?.coerceAtMost(goalPx)
                    ?: goalPx
            // The result is the hugged text width, but never narrower than the footer, and neither
            // may exceed the goal. For example, goal 260, text 120 and foot 180 give 180.
            TextFit(maxOf(corePx, minOf(foot.roundToPx(), goalPx)).toDp(), false)
        }
    }
}

/**
 * Текст пузыря с метой: при [inline] мета стоит в последней строке текста, иначе под ним;
 * при реакциях под текстом идёт подвал [BubbleFoot] во всю ширину.
 */
@Composable
internal fun TextWithMeta(
    text: AnnotatedString,
    style: TextStyle,
    ink: Color,
    inline: Boolean,
    mine: Boolean,
    reactions: MessageReactions?,
    modifier: Modifier = Modifier,
    meta: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val gapPx = with(density) { MetaDrop.roundToPx() }
    val laid = reactions != null && reactions.list.isNotEmpty()
    val layout = remember(laid, inline, gapPx) {
        MeasurePolicy { measurables, constraints ->
            val textP = measurables[0].measure(constraints.copy(minWidth = 0))
            val maxWidth = constraints.maxWidth.takeIf { it != Constraints.Infinity }
            val metaP = measurables[1].measure(
                if (laid && maxWidth != null) Constraints(minWidth = maxWidth, maxWidth = maxWidth)
                else Constraints(),
            )
            val width = maxWidth ?: maxOf(textP.width, metaP.width)
            val height =
                if (inline && !laid) textP.height + gapPx else textP.height + metaP.height
            layout(width, height) {
                textP.place(0, 0)
                // подвал с реакциями — от левого края, одна мета — у правого
                metaP.place(if (laid) 0 else width - metaP.width, height - metaP.height)
            }
        }
    }
    // The text must come first and the meta or footer second, since the measure policy reads them
    // by index.
    Layout(
        content = {
            MessageText {
                AppText(text, color = ink, style = style)
            }
            Box(contentAlignment = Alignment.TopStart) {
                if (laid) BubbleFoot(reactions, mine, ink, Modifier.padding(top = 6.dp), meta)
                else meta()
            }
        },
        modifier = modifier,
        measurePolicy = layout,
    )
}

/** Текст пузыря со ссылками ([linkified]) и шрифтом эмодзи. */
@Composable
internal fun rememberBubbleText(text: String, link: Color): AnnotatedString {
    val family = EmojiFamily
    return remember(text, link, family) {
        withEmojiFont(linkified(text, link))
    }
}

/**
 * Та же строка, но ссылки из [SafeLinks] помечены [LinkAnnotation.Url] и подчёркнуты
 * цветом [color].
 */
internal fun linkified(text: String, color: Color): AnnotatedString = buildAnnotatedString {
    var at = 0
    for (link in SafeLinks.plainLinks(text)) {
        val shown = link.text
        // Links must come in ascending order and must not overlap, otherwise substring throws on a
        // start before at.
        append(text.substring(at, link.start))
        pushLink(
            LinkAnnotation.Url(
                url = link.url,
                styles = TextLinkStyles(SpanStyle(color = color, textDecoration = TextDecoration.Underline)),
            ),
        )
        append(shown)
        pop()
        // The cursor advances by the shown text's length, so the shown text must equal the source
        // span; the URL itself may differ.
        at = link.start + shown.length
    }
    // This appends the tail after the last link, or the whole text when there are no links.
    append(text.substring(at))
}

/** Плашка с датой между сообщениями. */
@Composable
internal fun DayPill(label: String, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        AppText(
            text = label,
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(dayFill())
                .padding(horizontal = 10.dp, vertical = 3.dp),
            style = MaterialTheme.typography.labelLarge,
            color = dayInk(),
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Заливка плашки с датой: на сплошном фоне — цвет карточки, на обоях — полупрозрачная
 * тёмная подложка.
 */
@Composable
internal fun dayFill(): Color {
    val t = LocalAppTokens.current
    val look = LocalChatStyle.current.look
    return when {
        // Plain wallpaper is checked first, so it overrides the dark theme.
        look.wallpaper.isPlain -> cardColor()
        // Tokens may be absent; a null token set counts as not dark.
        t?.dark == true -> t.card2.copy(alpha = 0.86f)
        else -> Color.Black.copy(alpha = 0.22f)
    }
}

/** Цвет текста плашки с датой, в пару к [dayFill]. */
@Composable
internal fun dayInk(): Color {
    val t = LocalAppTokens.current
    val look = LocalChatStyle.current.look
    return when {
        look.wallpaper.isPlain -> MaterialTheme.colorScheme.onSurfaceVariant
        t?.dark == true -> t.text
        else -> Color.White
    }
}
