/*
 * Turns chess moves written in algebraic notation into what a screen reader speaks, and draws the
 * composables the games screens use around the assistant. moveWords builds the spoken form of a
 * move, and MoveText shows the same move with its piece letters drawn as pieces while giving
 * moveWords' result as its accessibility label. ThinkingFace, SayBubble, VoiceBars and TypingDots
 * animate the assistant's avatar, its speech bubble and a typing indicator with infinite
 * transitions. Most of these animations drop to a fixed midpoint when reduceMotion() is set.
 * MeBadge draws the signed-in user's initials from the client's current-user state.
 */
package com.zenmerex.app.ui.games

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.reduceMotion
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.LocalOnCard
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.common.pageColor
import com.zenmerex.app.ui.common.tapClickable

import kotlin.math.abs
import kotlin.math.sin

fun moveWords(text: String): String = when {
    text.startsWith("") -> "длинная рокировка" + checkWords(text)
    text.startsWith("") -> "" + checkWords(text)
    else -> {
        // Only an '=' after the first character counts as a promotion marker; for "e8=Q+" eq is 2,
        // so core is "e8" and the promotion letter is text[3], 'Q'.
        val eq = text.indexOf('=')
        val core = if (eq > 0) text.take(eq) else text
        // A leading piece letter is replaced by its spoken word.
        val withoutPiece = core.trimEnd(*charArrayOf()).let {
            val word = it.firstOrNull()?.let { c -> PIECE_WORDS[c] }
            if (word != null) word + " " + it.drop(1) else it
        }
        val spoken = withoutPiece
            .replace("", "")
            .replace(":", "")
            .replace("-", "")
            .replace(Regex(" +"), " ")
            .trim()
        // getOrNull keeps a trailing '=' with no letter after it from throwing; it just yields no
        // promotion phrase.
        val promoteSpeech = if (eq > 0) text.getOrNull(eq + 1)?.let { PIECE_WORDS[it] }?.let {
            ", становится: " + it
        } else null
        // The check suffix is read from the whole text rather than core, so a '+' or '#' after a
        // promotion piece still counts.
        spoken + (promoteSpeech ?: "") + checkWords(text)
    }
}

private fun checkWords(text: String): String = when {
    text.endsWith('#') -> ""
    text.endsWith('+') -> ""
    else -> ""
}

/** A move with its piece letter drawn as a piece; screen readers get [moveWords]. */
@Composable
fun MoveText(text: String, white: Boolean, modifier: Modifier = Modifier, bold: Boolean = false, size: Dp = 15.dp) {
    // The spoken form is computed once and attached to the merged Row, so the text pieces and
    // drawn pieces inside it are read as this single description.
    val spoken = moveWords(text)
    val weight = if (bold) FontWeight.SemiBold else null
    Row(
        modifier.semantics(mergeDescendants = true) { contentDescription = spoken },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val first = text.firstOrNull()
        // Pawn moves start with a file letter, which FIGURINE does not hold, so they fall through
        // to the promotion branch.
        if (first != null && first in FIGURINE && !text.startsWith("")) {
            GamePiece(first, white, size, Modifier.padding(end = 1.dp))
            AppText(text.drop(1).replace("", ":"), fontWeight = weight, style = MaterialTheme.typography.bodyMedium)
        } else {
            // The promotion letter is drawn as a piece between the two text runs; for "e8=Q+" this
            // gives "e8", a queen, then "+", since drop(eq + 2) skips both '=' and the letter.
            val eq = text.indexOf('=')
            AppText((if (eq > 0) text.take(eq) else text).replace("", ":"), fontWeight = weight, style = MaterialTheme.typography.bodyMedium)
            if (eq > 0) {
                text.getOrNull(eq + 1)?.let { GamePiece(it, white, size) }
                AppText(text.drop(eq + 2), fontWeight = weight, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** The current user's initials on a tinted circle. */
@Composable
fun MeBadge(client: HappierClient, size: Dp) {
    // Collecting the client's current-user state recomposes the badge whenever it changes; a null
    // user or null first name starts the initials from an empty string.
    val me by client.me.collectAsState()
    // At most two non-blank pieces of the first name are kept, and each gives its first letter
    // before the result is uppercased.
    val initials = (me?.firstName?.trim() ?: "").split(*charArrayOf()).filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.take(1) }.uppercase().ifEmpty { "" }
    Box(
        Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.85f)),
        contentAlignment = Alignment.Center,
    ) {
        AppText(
            initials,
            color = MaterialTheme.colorScheme.onPrimary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * The assistant's avatar. In [thinking] mode an arc spins around it; while
 * [speaking] a ring around it breathes.
 */
@Composable
fun ThinkingFace(
    name: String,
    pack: String?,
    size: Dp,
    thinking: Boolean,
    modifier: Modifier = Modifier,
    mood: AssistantAvatars.Mood = AssistantAvatars.Mood.Neutral,
    pose: String? = null,
    speaking: Boolean = false,
) {
    val accent = MaterialTheme.colorScheme.primary
    val reduceMotion = reduceMotion()
    // talk swings between 0 and 1 and back every 520 ms; it stays at the midpoint 0.5 when not
    // speaking or when motion is reduced.
    val talk = if (speaking && !reduceMotion) {
        rememberInfiniteTransition(label = "voice").animateFloat(
            0f, 1f,
            infiniteRepeatable(tween(520, easing = LinearEasing), RepeatMode.Reverse),
            label = "breath",
        ).value
    } else 0.5f
    Box(
        modifier.size(size).drawBehind {
            if (!speaking) return@drawBehind
            // The rings are measured from the box's half-size, so they lie outside the avatar and
            // drawBehind lets them spill past the box bounds.
            val r = this.size.minDimension / 2f
            val stroke = 2.dp.toPx()
            // With a 48 dp box, r is 24 dp and this ring's stroke centre moves between 26 dp and
            // 27.5 dp as talk goes from 0 to 1.
            drawCircle(
                accent.copy(alpha = 0.55f),
                r + 1.dp.toPx() + stroke / 2f + 1.5.dp.toPx() * talk,
                style = Stroke(stroke),
            )
            // The outer, fainter ring sits further out and moves twice as far: 32 dp to 35 dp for
            // the same 48 dp box.
            drawCircle(
                accent.copy(alpha = 0.22f),
                r + 7.dp.toPx() + stroke / 2f + 3.dp.toPx() * talk,
                style = Stroke(stroke),
            )
        },
        contentAlignment = Alignment.Center,
    ) {
        // While thinking, the avatar shrinks to 84 % so the arc drawn at the box edge does not
        // cover it.
        AssistantAvatar(name = name, pack = pack, size = if (thinking) size * 0.84f else size, mood = mood, pose = pose)
        if (thinking) {
            val t = rememberInfiniteTransition(label = "thinking")
            val angle by t.animateFloat(
                0f, 360f,
                infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart),
                label = "",
            )
            Canvas(Modifier.fillMaxSize().semantics { contentDescription = "" }) {
                // The arc's stroke is 6 % of the smaller side, and insetting its bounds by half a
                // stroke keeps the whole stroke inside the canvas.
                val stroke = this.size.minDimension * 0.06f
                drawArc(
                    accent.copy(alpha = 0.18f), 0f, 360f, false,
                    topLeft = Offset(stroke / 2, stroke / 2), size = Size(this.size.width - stroke, this.size.height - stroke),
                    style = Stroke(stroke),
                )
                // A 110 degree arc starts at the animated angle and turns once every 1400 ms over
                // the faint full-circle track drawn above.
                drawArc(
                    accent, angle, 110f, false,
                    topLeft = Offset(stroke / 2, stroke / 2), size = Size(this.size.width - stroke, this.size.height - stroke),
                    style = Stroke(stroke, cap = StrokeCap.Round),
                )
            }
        }
    }
}

/** The assistant's phrase as a bubble, with voice bars while [speaking]. */
@Composable
fun SayBubble(
    text: String,
    modifier: Modifier = Modifier,
    speaking: Boolean = false,
    // Tapping the bubble says the phrase again.
    onClick: (() -> Unit)? = null,
    maxLines: Int = Int.MAX_VALUE,
    center: Boolean = false,
) {
    val onCard = LocalOnCard.current
    // When the bubble already sits on a card, the page colour is used instead, so it still stands
    // apart from its background.
    val base = if (onCard) pageColor() else cardColor()
    Row(
        modifier.clip(RoundedCornerShape(topStart = if (center) 18.dp else 6.dp, topEnd = 18.dp, bottomEnd = 18.dp, bottomStart = 18.dp))
            .background(base)
            .then(if (onClick != null) Modifier.tapClickable(
                onClickLabel = if (speaking) "" else "Сказать ещё раз",
                onClick = onClick,
            ) else Modifier)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (speaking) VoiceBars(Modifier.padding(end = 8.dp))
        AppText(
            text,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            textAlign = if (center) TextAlign.Center else null,
        )
    }
}

/** Compact looping equalizer. */
@Composable
fun VoiceBars(modifier: Modifier = Modifier) {
    val color = MaterialTheme.colorScheme.primary
    val reduce = reduceMotion()
    val t = if (reduce) 0.5f else rememberInfiniteTransition(label = "bars").animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(900, easing = LinearEasing)),
        label = "bar",
    ).value
    Canvas(modifier.size(18.dp, 14.dp).semantics { contentDescription = "" }) {
        // The width is split into seven units so that four bars alternate with three equal gaps,
        // bar i starting at 2·i units.
        val w = size.width / 7f
        repeat(4) { i ->
            val phase = ((t + i * 0.27f) % 1f) * Math.PI.toFloat()
            // Heights range from 35 % to 100 % of the canvas; at t = 0, bar 1 has phase 0.27π,
            // |sin| ≈ 0.75, giving about 84 %. Reduced motion fixes every bar at 60 %.
            val h = size.height * (if (reduce) 0.6f else 0.35f + 0.65f * abs(sin(phase)).toFloat())
            drawRoundRect(
                color,
                Offset(i * 2 * w, (size.height - h) / 2f),
                Size(w, h),
                cornerRadius = CornerRadius(w / 2f),
            )
        }
    }
}

/** Three dots — the assistant's reply is being written. */
@Composable
fun TypingDots(modifier: Modifier = Modifier) {
    val t = rememberInfiniteTransition(label = "dots")
    // k runs from 0 to 3 every 1200 ms, so its integer part lights dots 0, 1 and 2 for about 400
    // ms each.
    val k = t.animateFloat(0f, 3f, infiniteRepeatable(tween(1200, easing = LinearEasing)), label = "dot")
    val onCard = LocalOnCard.current
    val bg = if (onCard) pageColor() else cardColor()
    Row(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        repeat(3) { i ->
            Box(
                Modifier
                    .size(6.dp)
                    .alpha(if (k.value.toInt() == i) 1f else 0.35f)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.onSurfaceVariant),
            )
        }
    }
}

/**
 * Only these letters are drawn as pieces; pawn moves carry no piece letter.
 */
private val FIGURINE = setOf('N', 'B', 'R', 'Q', 'K')
private val PIECE_WORDS = mapOf('N' to "", 'B' to "", 'R' to "", 'Q' to "", 'K' to "")
