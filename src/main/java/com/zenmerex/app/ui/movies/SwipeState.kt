package com.zenmerex.app.ui.movies

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import com.zenmerex.app.core.movies.MovieStatus
import kotlin.math.abs

/**
 * One drag gesture on the top movie card, together with the fling that
 * carries the card off screen once an answer is picked.
 */
class SwipeState {
    /** The card's position. */
    val offset = Animatable(Offset.Zero, Offset.VectorConverter)

    /** The status the card is being flung towards, or `null` while none is picked. */
    var thrown by mutableStateOf<MovieStatus?>(null)

    /** Where the card was when the fling started. */
    var dragged = Offset.Zero

    /** Receives the answer once the fling is over. */
    var onAnswer: (MovieStatus) -> Unit = {}

    /** How far the card flies off screen. */
    var far: Float = 1000f

    /** Flies the card from where it was let go to its target, then hands the answer back. */
    suspend fun fling(status: MovieStatus) {
        // Only the first fling counts: a later call returns at once, with no animation and no
        // second answer.
        if (thrown != null) return
        thrown = status
        // Recorded before the animation starts, so it holds the release point, not a mid-flight
        // position.
        dragged = offset.value
        try {
            offset.animateTo(target(status, far), tween(durationMillis = 220))
        } finally {
            // The answer is handed back even if the animation is cancelled.
            onAnswer(status)
        }
    }

    companion object {
        /** Where each status flies: Want right, Skip left, Watched/Rewatch up, Unsure down. */
        fun target(s: MovieStatus, far: Float): Offset = when (s) {
            MovieStatus.Want -> Offset(far, 0f)
            MovieStatus.Skip -> Offset(-far, 0f)
            MovieStatus.Watched, MovieStatus.Rewatch -> Offset(0f, -far)
            MovieStatus.Unsure -> Offset(0f, far)
        }

        /**
         * The status a drag picks when released at `x,y` past [threshold] —
         * strongest axis wins: right=want, left=skip, up=watched, down=unsure.
         * `null` below the threshold.
         */
        fun at(x: Float, y: Float, threshold: Float): MovieStatus? = when {
            // A diagonal tie goes to the horizontal axis: x=50, y=-50 with threshold 40 picks
            // Want.
            abs(x) >= abs(y) && x > threshold -> MovieStatus.Want
            abs(x) >= abs(y) && x < -threshold -> MovieStatus.Skip
            // A drag up always picks Watched; Rewatch is reached only by calling fling directly.
            abs(y) > abs(x) && y < -threshold -> MovieStatus.Watched
            abs(y) > abs(x) && y > threshold -> MovieStatus.Unsure
            else -> null
        }
    }
}
