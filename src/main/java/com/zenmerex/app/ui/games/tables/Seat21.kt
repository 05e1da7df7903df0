package com.zenmerex.app.ui.games.tables

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.games.tables.TableView

private fun readSum(s: MutableState<TableView.Sum>): TableView.Sum = s.value

// Glow and ring drawn behind a total: a pulsing gold glow, a red glow, a plain ring for the
// seat on turn, and a faint white ring otherwise.
internal fun DrawScope.drawTotal21Ring(sum: TableView.Sum, pulse: Animatable<Float, AnimationVector1D>, stage: Stage) {
    val half = size.minDimension / 2f
    when (sum) {
        TableView.Sum.Gold -> {
            // The gradient radius matches the circle radius, so the glow fades to transparent at
            // the circle's edge: radius 1.9 × half and alpha 0.65 at pulse 0, 2.4 × half and alpha
            // 0.95 at pulse 1.
            drawCircle(
                Brush.radialGradient(
                    listOf(Color(0xFFF2C14E).copy(alpha = 0.65f + pulse.value * 0.3f), Color.Transparent),
                    center = center, radius = half * (1.9f + pulse.value * 0.5f)
                ),
                radius = half * (1.9f + pulse.value * 0.5f)
            )
            drawCircle(
                Color(0xFFFFECAA).copy(alpha = 0.65f), radius = half + 3.dp.toPx() * stage.k,
                style = Stroke(width = 3.dp.toPx() * stage.k)
            )
        }

        TableView.Sum.Red -> {
            drawCircle(
                Brush.radialGradient(
                    listOf(Color(0xFFF0485E).copy(alpha = 0.5f), Color.Transparent),
                    center = center, radius = half * 1.8f
                ),
                radius = half * 1.8f
            )
            drawCircle(
                Color(0xFFFFA0AA).copy(alpha = 0.45f), radius = half + 3.dp.toPx() * stage.k,
                style = Stroke(width = 3.dp.toPx() * stage.k)
            )
        }

        TableView.Sum.Turn -> {
            drawCircle(
                Color(0xFFF2C14E), radius = half + 1.25.dp.toPx() * stage.k,
                style = Stroke(width = 2.5.dp.toPx() * stage.k)
            )
        }

        else -> {
            drawCircle(
                Color.White.copy(alpha = 0.14f), radius = half + 1.dp.toPx() * stage.k,
                style = Stroke(width = 2.dp.toPx() * stage.k)
            )
        }
    }
}

/** Accessibility text for a total: the sum, followed by the optional note. */
private fun SemanticsPropertyReceiver.describeTotal(v: Int, s: String?) {
    val sb = StringBuilder()
    // The separator is added only with a note: 18 and "stand" give "…18, stand", and 18 alone
    // gives "…18".
    if (s != null) sb.append(", ").append(s)
    this.contentDescription = "Сумма $v${sb}"
}

/** One seat on the board: the portrait, its fan of card backs, and either the seat's
 *  current line (emoji or speech bubble) or its state marker. */
@Composable
internal fun BoxScope.Seat21(
    b: Board21, stage: Stage,
    i: Int, sp: Spot21,
) {
    val v = b.v
    val info = v.seat(i)
    val name = v.nameOf(i)
    val count = v.handCount(i)
    val acting = (v.turn == i)
    // Null when the seat is not on turn; with no timer, an acting seat gets a full 1f.
    val acting21 = if (acting) (b.timer ?: 1f) else null
    // mood and status tag for the portrait
    val (mood, status) = seatMood(v, i)
    SeatFace(
        stage, b.style, b.dark, sp.face, sp.faceSize, name, b.packOf(i), info.human, count,
        frac = acting21, mood = mood, pose = status, person = info.person, me = (v.me == i)
    )
    // fan of card backs, when the spot has one
    if (sp.fan != null) BackFan(stage, sp.fan.x, sp.fan.y, sp.fanW, count, b.deckOf(i))
    // the seat's current line; plain lines only show when replies are on
    val line = v.seatLine(i, b.now)
    // Lines with no kind are hidden when replies are off; lines with any kind always show.
    val show = if (line == null) null else if (line.kind == null && !b.replies) null else line
    if (show != null) {
        if (show.kind == "emoji") {
            EmojiPop(stage, show, Offset(sp.face.x + sp.faceSize / 2f + 22f, sp.face.y - sp.faceSize / 2f + 6f))
        } else {
            // The bubble is dark only on a dark board in a style other than Casino.
            SeatBubble(stage, show.text, sp.bubble, sp.bubbleRight, b.dark && b.style != TableStyle.Casino)
        }
    }
    // the seat's state marker, unless a speech bubble is already showing
    if (show == null || show.kind == "emoji") {
        LocalSeatState.current(i)?.let { SeatStateAt(stage, it, sp.bubble, sp.bubbleRight) }
    }
}

/** The portrait mood for seat [i], with a "sad" tag when the seat is bust or over 20. */
private fun seatMood(v: TableView, i: Int): Pair<AssistantAvatars.Mood, String?> {
    // Winners must be checked before the plain game-over case, or every seat would get Caring.
    if (v.over && v.result?.winners?.contains(i) == true) return AssistantAvatars.Mood.Happy to null
    if (v.over) return AssistantAvatars.Mood.Caring to null
    return when {
        v.bust(i) -> AssistantAvatars.Mood.Neutral to "sad"
        v.total(i) <= 20 -> when {
            v.total(i) == 20 -> AssistantAvatars.Mood.Happy to null
            v.stood(i) -> AssistantAvatars.Mood.Irony to null
            else -> AssistantAvatars.Mood.Neutral to null
        }
        else -> AssistantAvatars.Mood.Neutral to "sad"
    }
}
