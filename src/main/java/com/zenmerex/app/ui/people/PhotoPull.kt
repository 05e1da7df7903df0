package com.zenmerex.app.ui.people

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Drives how far the photo is pulled open, from nested scroll events and from explicit
 * [toggle] and [close] calls, settling with a spring once the finger lifts.
 */
class PhotoPull(private val scope: CoroutineScope, initial: Float) {
    /** When false the connection consumes nothing. */
    var enabled by mutableStateOf(false)

    /** 0 closed, 1 fully open; values between follow the drag. */
    var open: Float by mutableFloatStateOf(initial)
        private set

    /** Pull travel to act over, in pixels. */
    var distance by mutableFloatStateOf(1f)

    /** Set once a pull past fully open travels more than a quarter of [distance]. */
    var full by mutableStateOf(false)

    // Whether a downward pull after the list's own scroll may open the photo.
    private val grows = true
    private var moving: Job? = null

    /** True while a drag is moving [open] directly. */
    private var pulling = false

    /** Pixels of downward pull taken since the photo was fully open. */
    private var over = 0f

    /**
     * Past the halfway mark this closes, otherwise it opens; exactly 0.5 opens.
     */
    fun toggle() = settle(if (open > 0.5f) 0f else 1f)

    fun close() = settle(0f)

    private fun settle(to: Float) {
        // Cancel any running spring first so two animations never write to open at once.
        moving?.cancel()
        moving = scope.launch {
            val start = open
            animate(start, to, animationSpec = spring(0.9f, 380f)) { v, _ -> open = v }
        }
    }

    private fun follow(dy: Float): Float {
        // A drag takes over from any running settle.
        moving?.cancel()
        // Distance is floored at 1 to avoid dividing by zero. With distance 400, open 0.9 and dy
        // 80, next clamps to 1 and take is 40.
        val next = (open + dy / distance.coerceAtLeast(1f)).coerceIn(0f, 1f)
        val take = (next - open) * distance
        open = next
        return take
    }

    val connection = object : NestedScrollConnection {
        // An upward scroll while the photo is open is taken here, before the list sees it.
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            if (!enabled || available.y >= 0f || open <= 0f) return Offset.Zero
            // Without an active drag, the photo closes unless it is already animating.
            if (!pulling && moving?.isActive != true) close()
            // With no drag, the whole upward scroll is taken while the photo closes, so the list
            // stays put.
            return Offset(0f, if (pulling) follow(available.y) else available.y)
        }

        // A downward user scroll left over by the list opens the photo; once it is fully open,
        // further pull counts towards [full].
        override fun onPostScroll(
            consumed: Offset,
            available: Offset,
            source: NestedScrollSource,
        ): Offset {
            if (!enabled || !grows || available.y <= 0f || source != NestedScrollSource.UserInput) return Offset.Zero
            if (open < 1f) {
                pulling = true
                return Offset(0f, follow(available.y))
            }
            // A gesture that opened the photo never counts towards full.
            if (pulling) return Offset.Zero
            over += available.y
            if (over > distance * FULL_SHARE) full = true
            return Offset(0f, available.y)
        }

        // A drag that ends half way settles to open or closed and takes the fling.
        override suspend fun onPreFling(available: Velocity): Velocity {
            // Read before resetting; the reset runs even when disabled, so no state leaks into the
            // next gesture.
            val mine = pulling
            pulling = false
            over = 0f
            // At fully open or closed the fling is left to the list.
            if (!enabled || !mine || open <= 0f || open >= 1f) return Velocity.Zero
            settle(if (open > THRESHOLD) 1f else 0f)
            return available
        }
    }

    companion object {
        // Above this share a released drag settles open, otherwise closed.
        const val THRESHOLD = 0.33f

        // Share of [distance] pulled past fully open that sets [full].
        const val FULL_SHARE = 0.25f
    }
}
