package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Height state of the composer sheet: at rest, raised to a tracked height while
 * dragged or animating, or fully open.
 */
@Stable
class ComposerSheetState(private val scope: CoroutineScope) {

    /** The running height animation, if any. */
    private var settle: Job? = null

    /** Resting height, also the floor a drag never pulls below. */
    var restPx by mutableIntStateOf(0)
    var heightPx by mutableFloatStateOf(0f)

    /** Whether the sheet has left its resting layout and is sized by [heightPx]. */
    var raised by mutableStateOf(false)

    /** Whether the sheet has settled fully open. */
    var open by mutableStateOf(false)

    private fun animateTo(target: Float, done: () -> Unit) {
        // Cancelling keeps two animations from writing heightPx at once, and the cancelled job
        // never runs its done callback.
        settle?.cancel()
        settle = scope.launch {
            animate(heightPx, target, animationSpec = spring(stiffness = 500f)) { value, _ ->
                heightPx = value
            }
            done()
        }
    }

    /** Switches to tracked height: from rest it starts at the resting height,
     *  from fully open it starts at [fullPx]. */
    private fun lift(fullPx: Float) {
        if (!raised) {
            // Starting from the resting height keeps the first tracked frame the same size as the
            // resting layout.
            heightPx = restPx.toFloat()
            raised = true
        }
        if (open) {
            heightPx = fullPx
            open = false
        }
    }

    /** Drags the sheet's height, kept between the resting height and [fullPx]. */
    fun drag(delta: Float, fullPx: Float) {
        // Stops any settle so the finger takes over and a pending open or rest flag is never set
        // mid-drag.
        settle?.cancel()
        lift(fullPx)
        // Upward drags give a negative delta and grow the sheet: rest 200, full 1000, height 500,
        // delta -50 gives 550.
        heightPx = (heightPx - delta).coerceIn(restPx.toFloat(), fullPx)
    }

    /** A fling snaps either way; a soft release settles on whichever side it sits nearer. */
    fun release(velocity: Float, fullPx: Float) = when {
        velocity < -900f -> expand(fullPx)
        // Negative velocity is upward. A soft release expands only above the midpoint: rest 200,
        // full 1000 expands past 600.
        velocity < 900f && heightPx > (restPx + fullPx) / 2f -> expand(fullPx)
        else -> collapse()
    }

    /** Animates to the full height, then marks the sheet open. */
    fun expand(fullPx: Float) {
        lift(fullPx)
        animateTo(fullPx) { open = true }
    }

    /** Animates back to the resting height, then leaves the raised state. */
    fun collapse() {
        // Already at rest, there is nothing to animate.
        if (!raised) return
        if (open) open = false
        animateTo(restPx.toFloat()) { raised = false }
    }

    /**
     * At rest no height is imposed; open, the sheet fills the height below [top];
     * otherwise it takes the tracked height.
     */
    @Composable
    fun heightModifier(top: Dp): Modifier = when {
        !raised -> Modifier
        open -> Modifier.padding(top = top).fillMaxHeight()
        else -> Modifier.height(with(LocalDensity.current) { heightPx.toDp() })
    }
}
