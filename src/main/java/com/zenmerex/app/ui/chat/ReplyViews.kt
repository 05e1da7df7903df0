/*
 * Chat reply UI. SwipeToReply wraps a message so that dragging it left past a threshold calls a
 * reply handler. hoverReply passes the hovered message's reply action to HoveredMessage.enter and
 * exit. ReplyQuote draws the quoted message inside a bubble, and ReplyBar shows the pending reply
 * with a cancel button. withQuoteForWidth stacks a message's text and its quote's lines into one
 * string. All of them reduce the quoted excerpt to its first line through Replies.firstLine.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.model.Replies
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.IconButton

import kotlin.math.roundToInt

import kotlinx.coroutines.launch

/** Свайп влево на ~64 dp → onReply. */
private val SWIPE_THRESHOLD = 64.dp
/**
 * Maximum leftward drag. The offset is clamped to [-limit, 0], so the message never moves right
 * and has 32 dp of travel past the threshold.
 */
private val SWIPE_LIMIT = 96.dp

/** Свайп сообщения влево до порога вызывает [onReply]; без [onReply] — обычная обёртка. */
@Composable
fun SwipeToReply(
    onReply: (() -> Unit)?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // With no handler, no gesture detector is installed, but the content still gets the same
    // modifier inside a Box.
    if (onReply == null) {
        Box(modifier) { content() }
        return
    }
    // pointerInput is keyed on Unit and never restarts. Reading through this state makes the
    // gesture call the latest onReply, not the one from the first composition.
    val currentOnReply by rememberUpdatedState(onReply)
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Horizontal offset of the content in pixels. It stays in [-limitPx, 0], and 0 means at rest.
    val dragOffset = remember { Animatable(0f) }
    val density = LocalDensity.current
    // At density 2.0 the threshold is 128 px and the limit is 192 px.
    val thresholdPx = with(density) { SWIPE_THRESHOLD.toPx() }
    val limitPx = with(density) { SWIPE_LIMIT.toPx() }
    Box(
        modifier.pointerInput(Unit) {
            // The reply fires only if the finger is released at or beyond the threshold, so
            // dragging back first cancels it. After either end or cancel, the offset animates back
            // to 0.
            detectHorizontalDragGestures(
                onDragEnd = {
                    if (dragOffset.value <= -thresholdPx) {
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        currentOnReply()
                    }
                    scope.launch { dragOffset.animateTo(0f) }
                },
                onDragCancel = { scope.launch { dragOffset.animateTo(0f) } },
            ) { change, dragAmount ->
                change.consume()
                // snapTo is a suspend function, so each delta is applied in a coroutine. With
                // value -180 px, a delta of -30 and a 192 px limit, -210 is clamped to -192. A
                // rightward delta past 0 clamps to 0.
                scope.launch {
                    dragOffset.snapTo((dragOffset.value + dragAmount).coerceIn(-limitPx, 0f))
                }
            }
        },
    ) {
        // Доля пройденного порога: управляет появлением и цветом стрелки.
        val progress = (-dragOffset.value / thresholdPx).coerceIn(0f, 1f)
        // The indicator is only composed while the message is displaced.
        if (progress > 0f) {
            Box(
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 14.dp)
                    .size(32.dp)
                    .graphicsLayer {
                        alpha = progress
                        // Scale grows linearly from 0.5 at rest to 1.0 at the threshold; progress
                        // 0.4 gives 0.7.
                        val scale = progress * 0.5f + 0.5f
                        scaleX = scale
                        scaleY = scale
                    }
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh),
                contentAlignment = Alignment.Center,
            ) {
                // The tint switches to primary once progress reaches 1, meaning a release now will
                // reply.
                Icon(
                    Icons.AutoMirrored.Outlined.Reply, contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (progress >= 1f) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
        }
        // The content is composed after the indicator, so it is drawn above it and slides away to
        // uncover it.
        Box(Modifier.offset { IntOffset(dragOffset.value.roundToInt(), 0) }) {
            content()
        }
    }
}

/**
 * Пока указатель над сообщением, регистрирует его ответ в [HoveredMessage];
 * при уходе указателя и при удалении из композиции регистрация снимается.
 */
@Composable
fun Modifier.hoverReply(onReply: (() -> Unit)?): Modifier {
    // Without a handler the modifier is returned unchanged and nothing is registered.
    if (onReply == null) return this
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val currentOnReply by rememberUpdatedState(onReply)
    // Identity object, stable across recompositions, that names this message in enter and exit
    // calls.
    val key = remember { Any() }
    // The effect restarts whenever hovered changes, and the previous run's onDispose calls exit
    // first. Going from hovered to not hovered therefore calls exit twice. The entered lambda
    // reads currentOnReply, so it always calls the newest handler.
    DisposableEffect(hovered) {
        if (hovered) {
            HoveredMessage.enter(key) { currentOnReply() }
        } else {
            HoveredMessage.exit(key)
        }
        onDispose { HoveredMessage.exit(key) }
    }
    // hoverable feeds the interaction source collected above; without it, hovered would never
    // change.
    return hoverable(interaction)
}

/**
 * Цитата сообщения, на которое отвечают: полоска цвета [accent], автор и первая
 * строка выдержки. Берём первую строку и режем многоточием.
 */
@Composable
fun ReplyQuote(
    ref: ReplyRef,
    ink: Color,
    accent: Color,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // IntrinsicSize.Min lets the accent stripe's fillMaxHeight match the height of the text
    // column.
    Row(
        modifier
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(8.dp))
            .background(accent.copy(alpha = 0.14f))
            .then(
                if (onClick != null) {
                    // Click handling and its accessibility label are only added when onClick is
                    // given.
                    Modifier.clickable(
                        onClickLabel = "Показать сообщение",
                        onClick = onClick,
                    )
                } else {
                    Modifier
                },
            )
            .semantics {
                // Gives accessibility services a description naming the quoted author.
                contentDescription = "Ответ на сообщение: ${ref.author}"
            },
    ) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(accent))
        Column(Modifier.padding(start = 8.dp, top = 4.dp, end = 10.dp, bottom = 5.dp)) {
            AppText(
                ref.author,
                color = accent,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // If the first line is blank, a fixed placeholder is shown instead of an empty line.
            val excerpt = Replies.firstLine(ref.excerpt).ifBlank { "Сообщение" }
            AppText(
                excerpt,
                color = ink.copy(alpha = 0.86f),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Without a reply, the text is returned as is. Otherwise the text, the author and the excerpt's
 * first line are joined by newlines, with blank parts dropped. For text "ok", author "Ann" and
 * first line "hi" the result is "ok\nAnn\nhi"; empty text gives "Ann\nhi".
 */
internal fun withQuoteForWidth(text: String, reply: ReplyRef?): String =
    if (reply == null) text else listOf(text, reply.author, Replies.firstLine(reply.excerpt))
        .filter { it.isNotBlank() }
        .joinToString("\n")

/**
 * Полоса выбранного ответа: стрелка-ответ, тонкая полоса, автор и первая строка
 * выдержки, справа кнопка отмены. Нажатие на текст вызывает [onClick], если он задан.
 */
@Composable
fun ReplyBar(
    ref: ReplyRef,
    onCancel: () -> Unit,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Unlike ReplyQuote, whose caller passes the accent, the bar always uses the theme's primary
    // color.
    val accent = MaterialTheme.colorScheme.primary
    Row(
        modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .padding(start = 10.dp, top = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.AutoMirrored.Outlined.Reply, contentDescription = null,
            modifier = Modifier.size(20.dp), tint = accent,
        )
        Spacer(Modifier.width(10.dp))
        // The padding is applied before the background, so the colored divider is inset 4 dp at
        // top and bottom. Its full height comes from the row's IntrinsicSize.Min.
        Box(
            Modifier.width(2.dp).fillMaxHeight().padding(vertical = 4.dp)
                .background(accent),
        )
        // weight(1f) gives the text all remaining width, keeping the cancel button at the end.
        // Clipping before clickable rounds the press feedback.
        Column(
            Modifier
                .weight(1f)
                .clip(RoundedCornerShape(6.dp))
                .then(
                    if (onClick != null) {
                        Modifier.clickable(
                            onClickLabel = "Показать сообщение",
                            onClick = onClick,
                        )
                    } else {
                        Modifier
                    },
                )
                .padding(horizontal = 8.dp, vertical = 4.dp),
        ) {
            // For the user's own message a fixed label replaces the author's name.
            val target = if (ref.mine) "Ответ на своё сообщение" else "Ответ на: ${ref.author}"
            AppText(
                target, color = accent, style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            AppText(
                Replies.firstLine(ref.excerpt).ifBlank { "Сообщение" },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The cancel button is sized to 44 dp, so its touch area stays large even though the bar
        // is compact.
        IconButton(
            onClick = onCancel,
            modifier = Modifier.size(44.dp),
        ) {
            Icon(Icons.Outlined.Close, contentDescription = "Отменить ответ")
        }
    }
}
