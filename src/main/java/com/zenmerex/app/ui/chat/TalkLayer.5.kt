package com.zenmerex.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.PillWay
import com.zenmerex.app.core.assistants.PresenceLayout
import com.zenmerex.app.core.assistants.PresencePoint
import com.zenmerex.app.core.assistants.standing
import kotlin.math.roundToInt

@Composable
private fun BoxWithConstraintsScope.FloatingUnitBox(
    prefs: AppPrefs,
    content: @Composable (
        baseModifier: Modifier,
        layout: PresenceLayout,
        vertical: Boolean,
        onRight: Boolean,
    ) -> Unit,
) {
    val boundsSize = IntSize(constraints.maxWidth, constraints.maxHeight)
    val elementSize = remember { mutableStateOf(IntSize.Zero) }
    val look by prefs.presenceLook.collectAsState()
    val layout = look.form
    val pillWay = look.pillWay
    val stand = look.stand
    val placeKey = "overlay"
    val point =
        remember {
            val place = prefs.presencePlace(placeKey)
            mutableStateOf(place ?: PresencePoint(1f, 0.72f))
        }
    val standing = remember { mutableStateOf(point.value) }
    val dragging = remember { mutableStateOf(false) }

    // Top-left pixel offset of the unit for a point, given the current bounds and unit size.
    fun spotFor(target: PresencePoint): IntOffset {
        val (x, y) =
            target.topLeft(
                boundsSize.width,
                boundsSize.height,
                elementSize.value.width,
                elementSize.value.height,
            )
        return IntOffset(x, y)
    }

    val resting = spotFor(if (dragging.value) point.value else point.value.standing(layout, pillWay, stand))
    val anchor = remember { Animatable(resting, IntOffset.VectorConverter) }
    val returned = remember { mutableStateOf(false) }
    // Before the unit has a measured size, snap instead of animating; after that, animate only
    // when the target changes. The first real placement therefore never slides in from a position
    // computed with a zero size.
    LaunchedEffect(resting, dragging.value) {
        when {
            // During a drag the anchor just follows, so nothing animates back to an old target
            // once the drag ends.
            dragging.value -> anchor.snapTo(resting)
            !returned.value -> {
                if (elementSize.value != IntSize.Zero) returned.value = true
                anchor.snapTo(resting)
            }
            anchor.targetValue != resting -> anchor.animateTo(resting)
        }
    }
    // The drag callbacks are set up once per bounds size, so they read these holders to see the
    // current look rather than the one captured when they started.
    val shape = rememberUpdatedState(layout)
    val currentPillWay = rememberUpdatedState(pillWay)
    val currentStand = rememberUpdatedState(stand)

    // Settles the point after a drag, remembers it as the standing point and stores it.
    fun putDown() {
        val at = spotFor(point.value)
        if (shape.value == PresenceLayout.Pill && currentPillWay.value == PillWay.Auto) {
            if (boundsSize.width > 0 && boundsSize.height > 0) {
                point.value =
                    PresencePoint.putDown(
                        at.x,
                        at.y,
                        elementSize.value.width,
                        elementSize.value.height,
                        boundsSize.width,
                        boundsSize.height,
                    )
            }
        }
        point.value = point.value.standing(shape.value, currentPillWay.value, currentStand.value)
        standing.value = point.value
        prefs.setPresencePlace(placeKey, point.value)
        dragging.value = false
    }

    val modifier =
        Modifier
            .offset { if (dragging.value) spotFor(point.value) else anchor.value }
            .onSizeChanged { elementSize.value = it }
            .pointerInput(boundsSize) {
                detectDragGestures(
                    onDragStart = { dragging.value = true },
                    onDragEnd = { putDown() },
                    onDragCancel = { dragging.value = false },
                ) { change, amount ->
                    change.consume()
                    // Each delta is added to the pixel position of the current point, then turned
                    // back into a point for these bounds.
                    val at = spotFor(point.value)
                    point.value =
                        PresencePoint.putDown(
                            at.x + amount.x.roundToInt(),
                            at.y + amount.y.roundToInt(),
                            elementSize.value.width,
                            elementSize.value.height,
                            boundsSize.width,
                            boundsSize.height,
                        )
                }
            }
    // Orientation comes from the standing point, which changes only on put-down, so it cannot flip
    // mid-drag.
    content(modifier, layout, pillWay.vertical(standing.value), point.value.x > 0.5f)
}
