/*
 * Draws the full-screen overlay shown while a round video note records from a RoundCamera: a
 * preview bubble with a progress ring that fills over 60 seconds, an orange countdown in the last
 * five seconds, optional switch-camera and screen-light buttons, and a bottom strip with cancel,
 * elapsed time and send. Recording state is read from the camera on each recomposition (elapsedMs,
 * starting, zoom, maxZoom, note, canTurn, canLight), while the overlay itself keeps just the light
 * toggle and the zoom-label timer. Wheel and pinch gestures anywhere on the overlay call
 * camera.zoomTo and stamp a time that shows the zoom label for 1.2 seconds. Cancel and send are
 * passed straight to the caller's callbacks.
 */
package com.zenmerex.app.ui.video

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Cameraswitch
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.ChatColumnWidth
import com.zenmerex.app.ui.common.readableWidth
import com.zenmerex.app.ui.common.tapClickable
import kotlinx.coroutines.delay
import kotlin.math.round

const val ROUND_ZOOM_MAX = 5f
/**
 * Each wheel event scales zoom by 12 percent, in or out, whatever the size of the scroll delta.
 */
private const val WHEEL_STEP = 1.12f
private const val ZOOM_LABEL_MS = 1_200L

/**
 * Threshold for the orange countdown: with 5_000 ms or less remaining, the warning pill and the
 * orange ring appear.
 */
const val ROUND_ENDING_MS = 5_000L

/**
 * The timestamp goes into the name as given, so at = 42 gives "video_note_42.mp4".
 */
fun roundFileName(at: Long): String = "video_note_$at.mp4"

/**
 * Rounds to one decimal and uses a comma separator, dropping a zero fraction: 2.34 gives
 * round(23.4) = 23, so "2,3×", and 1.0 gives "1×".
 */
fun zoomLabel(factor: Float): String {
    val tenths = round(factor * 10).toInt()
    val whole = tenths / 10
    val frac = tenths % 10
    return buildString {
        append(whole)
        if (frac != 0) append(",").append(frac)
        append("×")
    }
}

@Composable
fun RoundRecorderOverlay(
    camera: RoundCamera,
    onCancel: () -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = LocalRoundVideoShape.current,
) {
    // Holds the time of the last zoom change; 0 means no change yet, so the effect below does
    // nothing on first composition.
    var zoomSignal by remember { mutableLongStateOf(0L) }
    var zoomVisible by remember { mutableStateOf(false) }
    var light by remember { mutableStateOf(false) }

    // Keyed on the timestamp, so each new zoom change cancels the pending delay and restarts it,
    // keeping the label visible until 1.2 s after the last change.
    LaunchedEffect(zoomSignal) {
        if (zoomSignal > 0) {
            zoomVisible = true
            delay(ZOOM_LABEL_MS)
            zoomVisible = false
        }
    }
    // The toggle can stay true while the camera cannot light, so every use goes through lit and
    // not light.
    val lit = light && camera.canLight

    val elapsed = camera.elapsedMs
    // The recording limit is 60 s here, so elapsed 56_200 leaves 3_800 ms and, once the camera has
    // started, sets ending.
    val left = 60_000L - elapsed
    val ending = !camera.starting && elapsed > 0 && left <= ROUND_ENDING_MS
    val orange = Hue.Orange.color()
    // When lit, the near-white background lets the screen itself act as a light on the user's
    // face.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(if (lit) Color.White.copy(alpha = 0.94f) else Color.Black.copy(alpha = 0.78f))
            .zoomGestures(camera) { zoomSignal = System.currentTimeMillis() },
    ) {
        // Swallows taps on the dimmed area; the controls composed after it still get their own input.
        Box(
            Modifier
                .matchParentSize()
                .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } },
        )
        // Smallest of three limits: on a 400×800 dp box this is min(320, 336, 420) = 320 dp.
        val bubble = minOf(maxWidth - 80.dp, maxHeight * 0.42f, 420.dp)

        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(y = -maxHeight * 0.06f),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(modifier = Modifier.height(40.dp), contentAlignment = Alignment.Center) {
                // Rounds remaining time up to whole seconds, so 3_800 ms shows 4 and 1 ms still
                // shows 1.
                val s = (left + 999) / 1000
                if (ending) AppText(
                    "Ещё $s с — и кружок уйдёт сам",
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(orange)
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                    Color.White,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
            }

            Spacer(Modifier.height(12.dp))

            Box(Modifier.size(bubble)) {
                // The 7 dp inset leaves room for the ring drawn on the Canvas over the same box.
                camera.Preview(Modifier.fillMaxSize().padding(7.dp), shape)
                Canvas(Modifier.fillMaxSize()) {
                    val stroke = 3.dp.toPx()
                    // A full-sweep faint track goes first, then the progress ring over it, so the
                    // unfilled part stays visible.
                    drawRing(shape, 1f, if (lit) Color.Black.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.24f), stroke)
                    // The fraction is elapsed over 60 s, e.g. 30_000 ms gives 0.5.
                    drawRing(shape, elapsed / 60_000f, when {
                        ending -> orange
                        lit -> Color.Black.copy(alpha = 0.75f)
                        else -> Color.White
                    }, stroke)
                }
                if (camera.starting) {
                    Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(Modifier.size(30.dp), color = Color.White.copy(alpha = 0.85f), strokeWidth = 2.5.dp)
                        AppText("Включаем камеру…", Modifier.padding(top = 12.dp), Color.White.copy(alpha = 0.9f), style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // Hidden when the camera cannot zoom beyond 1×, even if zoomVisible was set.
                if (zoomVisible && camera.maxZoom > 1f) {
                    AppText(
                        zoomLabel(camera.zoom),
                        Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 18.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.Black.copy(alpha = 0.5f))
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        Color.White,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }

            camera.note?.let {
                AppText(
                    it,
                    Modifier.padding(top = 12.dp).widthIn(max = 320.dp),
                    if (lit) Color.Black else Color.White,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The row and its top padding are skipped entirely when neither control is available.
            if (camera.canTurn || camera.canLight) {
                Row(
                    Modifier.padding(top = 18.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (camera.canTurn) CameraButton(
                        Icons.Outlined.Cameraswitch, "Камера", "Сменить камеру",
                        lit, false, remember(camera) { camera::turn },
                    )
                    if (camera.canLight) CameraButton(
                        Icons.Outlined.LightMode, "Свет",
                        if (lit) "Выключить подсветку" else "Подсветить экраном",
                        lit, lit, onClick = { light = !light },
                    )
                }
            }
        }

        // Insets keep the strip above the navigation bar and the keyboard, limited to the chat
        // column width.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .readableWidth(ChatColumnWidth)
                .navigationBarsPadding()
                .imePadding()
                .padding(start = 12.dp, end = 12.dp, bottom = 8.dp),
        ) {
            RoundStrip(elapsed, camera.starting, onCancel, onSend)
        }
    }
}

/**
 * Round 48 dp icon button with a caption: active gives solid black with a white icon, onWhite
 * alone gives a faint black circle with a black icon, and otherwise a faint white circle with a
 * white icon; the caption color follows onWhite only.
 */
@Composable
private fun CameraButton(
    icon: ImageVector,
    title: String,
    a11y: String,
    onWhite: Boolean,
    active: Boolean,
    onClick: () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        val bg = when {
            active -> Color.Black
            onWhite -> Color.Black.copy(alpha = 0.08f)
            else -> Color.White.copy(alpha = 0.16f)
        }
        val ic = if (active || !onWhite) Color.White else Color.Black
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(bg)
                .tapClickable(onClickLabel = a11y, onClick = onClick)
                .semantics { contentDescription = a11y },
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, Modifier.size(24.dp), tint = ic)
        }
        AppText(
            title,
            Modifier.padding(top = 6.dp),
            if (onWhite) Color.Black.copy(alpha = 0.75f) else Color.White.copy(alpha = 0.9f),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Bottom bar with cancel, elapsed time and send; while the camera is starting, the time reads
 * "0:00" with a dimmed dot and send is dimmed and given !starting in tapClickable.
 */
@Composable
private fun RoundStrip(elapsed: Long, starting: Boolean, onCancel: () -> Unit, onSend: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .clip(RoundedCornerShape(32.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onCancel, Modifier.size(48.dp)) {
            Icon(Icons.Outlined.Close, null)
        }
        Spacer(Modifier.width(6.dp))
        RecordTime(if (starting) "0:00" else roundClock(elapsed), dim = starting)
        Spacer(Modifier.weight(1f))
        val primary = MaterialTheme.colorScheme.primary
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(if (starting) primary.copy(alpha = 0.4f) else primary)
                .tapClickable(!starting, "Отправить", onSend)
                .semantics { contentDescription = "Отправить кружок" },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.ArrowUpward, null, Modifier.size(26.dp), tint = MaterialTheme.colorScheme.onPrimary)
        }
    }
}

/**
 * Truncates to tenths of a second: 75_340 ms gives t = 753 and s = 75, so "1:15,3"; negative input
 * gives "0:00,0".
 */
fun roundClock(ms: Long): String {
    val t = ms.coerceAtLeast(0) / 100
    val s = t / 10
    return "${s / 60}:${(s % 60).toString().padStart(2, '0')},${t % 10}"
}

/**
 * Red recording dot inside a faint halo, followed by the time text; dim lowers the dot's alpha to
 * 0.45.
 */
@Composable
fun RecordTime(time: String, modifier: Modifier = Modifier, dim: Boolean = false) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(20.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.error.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.error.copy(alpha = if (dim) 0.45f else 1f)),
            )
        }
        Spacer(Modifier.width(8.dp))
        AppText(
            time,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

// Mouse wheel and pinch change the camera zoom; onZoom reports each change.
private fun Modifier.zoomGestures(camera: RoundCamera, onZoom: () -> Unit): Modifier =
    pointerInput(camera) {
        // The loop lasts as long as the pointerInput, which restarts when a different camera is
        // passed.
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                val changes = event.changes
                when (event.type) {
                    PointerEventType.Scroll -> if (camera.maxZoom > 1f) {
                        // Scroll deltas from all changes in the event are summed, so one event
                        // makes at most one zoom step.
                        val delta = changes.fold(0f) { s, c -> s + c.scrollDelta.y }
                        // A positive sum divides by the step (zoom out); zero or negative
                        // multiplies (zoom in).
                        val factor = if (delta > 0) 1 / WHEEL_STEP else WHEEL_STEP
                        camera.zoomTo(camera.zoom * factor)
                        onZoom()
                        // Consuming the changes marks the scroll as handled for other pointer
                        // handlers.
                        changes.forEach { it.consume() }
                    }
                    // Needs at least two pressed pointers, so a single-finger drag never zooms.
                    PointerEventType.Move -> if (changes.count { it.pressed } >= 2 && camera.maxZoom > 1f) {
                        // calculateZoom gives the ratio of the pointer spread now to before, e.g.
                        // fingers moving from 100 to 120 px apart give 1.2.
                        val zoom = event.calculateZoom()
                        // A ratio of exactly 1 is skipped so holding two fingers still does not
                        // keep re-showing the zoom label.
                        if (zoom != 1f) {
                            camera.zoomTo(camera.zoom * zoom)
                            onZoom()
                            changes.forEach { it.consume() }
                        }
                    }
                }
            }
        }
    }
