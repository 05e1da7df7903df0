package com.zenmerex.app.ui.games.tables

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.ui.common.AppText

/**
 * This seat's speech at [now], or null if it has none, or if it is the view's end speech while
 * [LocalEndInCard] is set.
 */
@Composable
fun TableView.seatLine(i: Int, now: Long): TableItem.Say? {
    val endInCard = LocalEndInCard.current
    val say = bubbleOf(i, now)
    // && binds tighter than ||, so the end speech is dropped only while LocalEndInCard is set.
    return if (say == null || endInCard && say == endSay) null else say
}

/** Looks up a seat's [SeatState] by seat index; yields none by default. */
val LocalSeatState = compositionLocalOf<(Int) -> SeatState?> { { null } }

/**
 * Places one seat's [SeatState] chip at [at] in wire coordinates. With [alignRight] the chip is
 * pinned to the top-end edge so that it ends at [at].
 */
@Composable
fun BoxScope.SeatStateAt(s: Stage, st: SeatState, at: Offset, alignRight: Boolean) {
    // The width budget is the room toward the anchored side, less a small gap, kept within 150..250 wire.
    val modifier = if (alignRight) {
        // The chip is pinned to the top-end edge and moved back by 412 - at.x wire, so its end
        // lands at at.x. With at.x = 300 it is moved back 112 wire.
        Modifier.align(Alignment.TopEnd).offset(
            x = -s.d(412f - at.x),
            y = s.d(at.y),
        )
    } else {
        Modifier.at(s, at.x, at.y)
    }
    // With at.x = 100, a right-aligned chip gets 96, raised to 150; a left-aligned one gets 308,
    // capped at 250.
    SeatStateChip(
        st,
        modifier.widthIn(
            max = s.d(
                ((if (alignRight) at.x else 412f - at.x) - 4f).coerceIn(150f, 250f),
            ),
        ),
        s.k,
        alignRight,
    )
}

/**
 * Pops [say]'s text in at [c] (wire coordinates) with a spring, framed by a light ring.
 */
@Composable
fun EmojiPop(s: Stage, say: TableItem.Say, c: Offset) {
    // Keyed on say.at, so a new say starts again from 0 instead of staying at 1.
    val pop = remember(say.at) { Animatable(0f) }
    // One pop per say, keyed by its time.
    LaunchedEffect(say.at) { pop.animateTo(1f, spring(dampingRatio = 0.5f, stiffness = 500f)) }
    // Scale runs from 0.4 to 1. The underdamped spring (0.5) briefly pushes it past 1 before it
    // settles.
    Box(
        Modifier.around(s, c.x, c.y, 40f, 40f)
            .graphicsLayer { scaleX = 0.4f + pop.value * 0.6f; scaleY = scaleX }
            // Light frame ring around the text.
            .drawBehind {
                // The ring sits 8dp (times s.k) outside the 40-wire box.
                drawCircle(
                    Color.White.copy(alpha = 0.55f),
                    radius = size.minDimension / 2f + 8.dp.toPx() * s.k,
                    style = Stroke(s.k * 2.dp.toPx()),
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // Shadow offset and blur are in px, so scale by density and the stage factor.
        val f = LocalDensity.current.density * s.k
        AppText(
            say.text,
            fontSize = s.sp(32f),
            style = TextStyle(shadow = Shadow(Color.Black.copy(alpha = 0.3f), Offset(0f, 4f * f), f * 8f)),
        )
    }
}
