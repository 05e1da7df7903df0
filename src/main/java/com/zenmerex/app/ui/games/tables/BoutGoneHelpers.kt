package com.zenmerex.app.ui.games.tables

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonOff
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import com.zenmerex.app.core.games.tables.Durak
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.sin

// Starts the fly-off of a finished bout's cards.
private fun markBoutGone(
    cards: List<*>,
    to: Offset,
    flag: Boolean,
    state: Durak.State,
    map: Map<*, *>,
    art: DeckArt,
    gone: MutableState<BoutGoneGone?>,
) {
    gone.value = BoutGoneGone(cards, to, flag, state.bout, map, art)
}

// Remembers the bout while its table still has cards, or when a new bout begins.
private fun syncLastBout(state: Durak.State, cards: List<*>, last: MutableState<BoutGoneLast?>) {
    // Refresh only while the table still holds cards or the bout number changes. When the table
    // empties within the same bout, the earlier snapshot stays, so the finished bout's cards
    // remain available to fly off.
    if (state.table.isNotEmpty() || last.value?.first != state.bout) {
        last.value = BoutGoneLast(state.bout, state.table, cards, state.defender)
    }
}

// Position of the flying cards: straight from `from` to the target, lifted by a sine arc.
private fun goneOffset(
    progress: Animatable<Float, *>,
    from: Offset,
    gone: BoutGoneGone,
    size: Float,
    density: Density,
    stage: Stage,
): IntOffset {
    // Clamped so any overshoot of the animation cannot move the cards past either end.
    val t = progress.value.coerceIn(0f, 1f)
    val x = from.x + (gone.to.x - from.x) * t - size / 2f
    // The sine lift is 0 at both ends and peaks at t = 0.5, 40 units above the straight line.
    val y = from.y + (gone.to.y - from.y) * t - size * 0.7f - sin(t * PI).toFloat() * 40f
    return with(density) { IntOffset(stage.d(x).roundToPx(), stage.d(y).roundToPx()) }
}
