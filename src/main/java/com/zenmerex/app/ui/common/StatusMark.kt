package com.zenmerex.app.ui.common

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.model.ChatStatus
import com.zenmerex.app.core.model.ChatStatuses
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.StatusView
import com.zenmerex.app.ui.theme.LocalExtraColors
import com.zenmerex.app.ui.theme.inkOn

/**
 * Maps a session to the status shown for it.
 *
 * The default knows no machines, links or sessions, so it judges each session
 * on its own against the current time.
 */
val LocalChatStatus = compositionLocalOf<(SessionInfo) -> StatusView> {
    { s ->
        ChatStatuses.of(
            s,
            null,
            assignment = ChatStatuses.assignmentOf(s, emptyMap(), emptyMap(), null),
            now = System.currentTimeMillis(),
        )
    }
}

/** Draw a whole screen from one snapshot of the session cache. */
@Composable
fun rememberChatStatus(client: com.zenmerex.app.core.sync.HappierClient): (SessionInfo) -> StatusView {
    // Each collectAsState recomposes this function when its flow emits.
    val machines by client.machines.collectAsState()
    val links by client.assistantLinks.links.collectAsState()
    val account by client.accountSettings.collectAsState()
    val sessions by client.sessions.collectAsState()
    // Tick every 15 s so time-dependent states refresh even when no flow emits.
    val now by androidx.compose.runtime.produceState(System.currentTimeMillis()) {
        // produceState cancels this loop when the composable leaves composition, so the endless
        // loop ends with it.
        while (true) { kotlinx.coroutines.delay(15_000); value = System.currentTimeMillis() }
    }
    // Keyed on all five inputs, so a new lambda is built whenever any of them changes, including
    // each 15 s tick. Callers holding the old lambda recompose and see fresh statuses.
    return androidx.compose.runtime.remember(machines, links, account, sessions, now) {
        { s ->
            ChatStatuses.of(
                s,
                machines[s.machineId],
                assignment = ChatStatuses.assignmentOf(s, links, sessions, account),
                now = now,
            )
        }
    }
}

/** The mark for a chat's state; draws nothing when [StatusWords] has no words for it. */
@Composable
fun StatusMark(view: StatusView, modifier: Modifier = Modifier) {
    // Returning before the Box means nothing is emitted, not even the semantics node.
    val words = StatusWords.of(view) ?: return
    val extra = LocalExtraColors.current
    val scheme = MaterialTheme.colorScheme
    // The words describe the mark as a whole; the icons inside carry no description.
    Box(modifier = modifier.semantics { contentDescription = words }, contentAlignment = Alignment.Center) {
        when (view.status) {
            ChatStatus.Working -> WorkingRing(scheme.onSurfaceVariant)
            ChatStatus.Background -> Icon(Icons.Outlined.Schedule, null, modifier = Modifier.size(16.dp), tint = scheme.onSurfaceVariant)
            // RoundedCornerShape(50) is 50 percent of each side, which turns the badge into a
            // pill.
            ChatStatus.NeedsYou -> Box(
                modifier = Modifier.clip(RoundedCornerShape(50)).background(extra.warning).padding(horizontal = 6.dp, vertical = 1.dp),
            ) {
                AppText(
                    "!",
                    style = MaterialTheme.typography.labelSmall,
                    color = inkOn(extra.warning),
                )
            }
            ChatStatus.Failed -> Box(
                modifier = Modifier.size(16.dp).clip(CircleShape).background(extra.danger),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.Close, null, modifier = Modifier.size(11.dp), tint = inkOn(extra.danger))
            }
            ChatStatus.Asleep -> Icon(Icons.Outlined.Bedtime, null, modifier = Modifier.size(16.dp), tint = scheme.onSurfaceVariant)
            ChatStatus.Paused -> Icon(Icons.Outlined.HourglassTop, null, modifier = Modifier.size(16.dp), tint = scheme.onSurfaceVariant)
            // An assignment gets a quiet check.
            ChatStatus.Ready -> if (view.isAssignment) {
                Icon(
                    Icons.Rounded.Check, null, modifier = Modifier.size(16.dp), tint = scheme.outline,
                )
            } else {
                // Otherwise a small filled dot in the primary colour.
                Box(modifier = Modifier.size(9.dp).clip(CircleShape).background(scheme.primary))
            }
            // Idle shows no mark, but the surrounding Box still carries the spoken words.
            ChatStatus.Idle -> Unit
            // Offline is a hollow ring.
            ChatStatus.Offline -> Box(
                modifier = Modifier.size(9.dp).border(1.5.dp, scheme.outline, CircleShape),
            )
        }
    }
}

/**
 * A turning ring for a turn in progress: a faint full circle with a
 * three-quarter arc on top, one full turn every 1.1 s.
 */
@Composable
private fun WorkingRing(color: androidx.compose.ui.graphics.Color, size: Dp = 14.dp) {
    // Going from 0 to 360 with linear easing makes the restart land on the same angle, so the spin
    // has no visible jump.
    val spin = rememberInfiniteTransition(label = "work").animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1_100, easing = LinearEasing)),
        label = "turn",
    )
    val rotation by spin
    // Reading rotation inside the graphicsLayer block defers the state read to the draw phase, so
    // each animation frame redraws without recomposing.
    Canvas(modifier = Modifier.size(size).graphicsLayer { rotationZ = rotation }) {
        val stroke = 2.dp.toPx()
        // Both arcs are inset by half the stroke so the stroke stays inside the canvas. With 14 dp
        // and a 2 dp stroke, the circle is drawn in a 12 dp box offset 1 dp.
        val inset = stroke / 2
        // Three quarters of the circle, starting at the top.
        val sweep = 270f
        // This is a faint full-circle track at 25 percent alpha, under the moving arc.
        drawArc(
            color = color.copy(alpha = 0.25f), startAngle = 0f, sweepAngle = 360f, useCenter = false,
            topLeft = Offset(inset, inset), size = Size(this.size.width - stroke, this.size.height - stroke),
            style = Stroke(width = stroke),
        )
        // In Compose, 0° points to three o'clock and angles grow clockwise, so -90° starts the arc
        // at the top.
        drawArc(
            color = color, startAngle = -90f, sweepAngle = sweep, useCenter = false,
            topLeft = Offset(inset, inset), size = Size(this.size.width - stroke, this.size.height - stroke),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
    }
}
