/*
 * Builds the assistant's presence visuals: an incoming-call card, short status texts for the
 * push-to-talk hint and the name plate, the avatar portrait wrapped in outfit layers, and the
 * frame drawn around that portrait. Every piece reads the same Presence state: activity, reaction,
 * attention and marks. Do-not-disturb swaps the outfit for the quiet one and mutes the portrait.
 * The edge drawing picks one ring style, checking the mic mark first and then activity, and hands
 * every stroke to portraitEdgeRing.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Outfit
import com.zenmerex.app.core.assistants.Presence
import com.zenmerex.app.core.assistants.PresenceAttention
import com.zenmerex.app.core.assistants.PresenceCall

// Карточка входящего звонка: причина звонка и две кнопки.
@Composable
internal fun PresenceCardAccent(name: String, call: PresenceCall, onAnswer: () -> Unit, onLater: () -> Unit, f: Dp) {
    // The card is 104 dp wider than f, and its actions appear in list order with answer first.
    PresenceLineCard(
        line = PresenceLine(
            name,
            call.reason,
            listOf(
                "Ответить" to onAnswer,
                "Позже" to onLater,
            ),
        ),
        width = f + 104.dp,
    )
}

/**
 * Checks run in order, so listening or hearing beats a Sent reaction, and Sent beats thinking,
 * connecting or speaking; anything else gets the hold-to-talk prompt.
 */
fun Presence.radioHint(): String {
    if (activity == Presence.Activity.Listening || activity == Presence.Activity.Hearing) return "Говорите · отпустите — отправлю"
    if (reaction == Presence.Reaction.Sent) return "Отправлено"
    if (activity == Presence.Activity.Thinking || activity == Presence.Activity.Connecting) return "Думает…"
    if (activity == Presence.Activity.Speaking) return "Отвечает · нажмите — стоп"
    return "Держите, чтобы сказать"
}

/**
 * Attention texts show only while not busy; when busy, or for any other attention, the plate shows
 * said() in lowercase.
 */
internal fun Presence.plate(): String = when {
    !busy && attention == PresenceAttention.New -> "новое сообщение"
    !busy && (attention == PresenceAttention.Question || attention == PresenceAttention.HeldMessage) -> "ждёт решения"
    !busy && attention == PresenceAttention.Failure -> "ошибка в чате"
    else -> said().lowercase()
}

/**
 * Портрет аватара внутри слоёв наряда. В режиме «не беспокоить» наряд всегда тихий,
 * а сам портрет приглушён.
 */
@Composable
internal fun PresenceAvatarIn(
    presence: Presence,
    name: String,
    avatar: String?,
    size: Dp,
    packId: String?,
    playback: AvatarPlayback?,
    motion: Boolean,
    visible: Boolean,
    outfit: Outfit,
) {
    // When no playback is passed, one is created and remembered across recompositions, so the
    // portrait always has one to drive.
    val activePlayback = playback ?: remember { AvatarPlayback() }
    val pose = presence.pose
    val doNotDisturb = presence.marks.contains(Presence.Mark.DoNotDisturb)
    val shownOutfit = if (doNotDisturb) Outfit.Quiet else outfit
    // The outfit layers use packId when present and fall back to avatar; they become interactive
    // only when both motion and visible hold.
    val characterAvatar = packId ?: avatar
    val interactive = motion && visible
    OutfitLayers(shownOutfit, characterAvatar, size, interactive) {
        val mood = pose.mood
        AnimatedAvatarPortrait(
            name,
            avatar,
            size,
            activePlayback,
            mood,
            packId != null,
            motion,
            visible,
            modifier = Modifier.quieted(doNotDisturb),
            packId = packId.orEmpty(),
            automaticExtra = pose.extra,
        )
    }
}

/**
 * Nothing is drawn when over is true. inner is the canvas shrunk by pad on each side, so a 100 px
 * wide canvas with pad 4 gives 92. A MicOff mark gives a dashed ink ring whatever the activity.
 * Speaking gives fading outward rings. Other states except thinking and connecting give a solid
 * ring, accented when ringing, listening or hearing. Thinking or connecting gives a faint ring
 * with a moving dash.
 */
internal fun DrawScope.portraitEdge(presence: Presence, accent: Color, ink: Color, pad: Float, radius: Float, dash: Float, over: Boolean, ringing: Boolean) {
    if (over) return
    val inset = pad * 2f
    val inner = Size(size.width - inset, size.height - inset)
    val corner = CornerRadius(radius)
    when {
        presence.marks.contains(Presence.Mark.MicOff) -> portraitEdgeRing(pad, inner, radius, 2f.dp.toPx(), ink, 0f, PathEffect.dashPathEffect(floatArrayOf(2.4f.dp.toPx(), 2.2f.dp.toPx())))
        presence.activity == Presence.Activity.Speaking -> {
            // Расходящиеся затухающие кольца вокруг говорящего.
            for (i in 1 until 7) {
                // Ring i grows outward by i × 2.5 dp, and its alpha drops from 0.1 at i = 1 to
                // about 0.017 at i = 6.
                portraitEdgeRing(pad, inner, radius, 3f.dp.toPx(), accent.copy(alpha = (7 - i) * 0.1f / 6f), i * 2.5f.dp.toPx())
            }
            portraitEdgeRing(pad, inner, radius, 3f.dp.toPx(), accent.copy(alpha = 0.2f), 1.5f.dp.toPx())
            portraitEdgeRing(pad, inner, radius, 2f.dp.toPx(), accent, 0f)
        }
        presence.activity != Presence.Activity.Thinking && presence.activity != Presence.Activity.Connecting -> if (ringing || presence.activity == Presence.Activity.Listening || presence.activity == Presence.Activity.Hearing) {
            portraitEdgeRing(pad, inner, radius, 1.5f.dp.toPx(), accent.copy(alpha = 0.75f), 0f)
        } else {
            portraitEdgeRing(pad, inner, radius, 1f.dp.toPx(), ink.copy(alpha = 0.3f), 0f)
        }
        else -> {
            portraitEdgeRing(pad, inner, radius, 2f.dp.toPx(), accent.copy(alpha = 0.22f), 0f)
            // Периметр рамки: штрих занимает его треть и сдвигается фазой dash.
            val perimeter = (inner.width + inner.height) * 2f
            // The dash takes 30% of the perimeter and the gap 70%, so one pattern spans the loop;
            // the negative phase makes dash values from 0 to 1 move it once round.
            portraitEdgeRing(pad, inner, radius, 2.6f.dp.toPx(), accent, 0f, PathEffect.dashPathEffect(floatArrayOf(0.3f * perimeter, 0.7f * perimeter), -dash * perimeter))
        }
    }
}

/**
 * The rect is inset by half the stroke width so the stroke's outer edge sits at pad; grow pushes
 * every side and the corner radius outward by the same amount. With pad 4, width 2 and grow 0, the
 * top-left is at 5 and the size is inner minus 2.
 */
private fun DrawScope.portraitEdgeRing(pad: Float, inner: Size, radius: Float, width: Float, color: Color, grow: Float = 0f, effect: PathEffect? = null) {
    val offset = pad + width / 2f - grow
    drawRoundRect(
        color = color,
        topLeft = Offset(offset, offset),
        size = Size(inner.width - width + 2f * grow, inner.height - width + 2f * grow),
        cornerRadius = CornerRadius(radius + grow),
        style = Stroke(width = width, pathEffect = effect),
    )
}
