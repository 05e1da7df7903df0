/*
 * Compose pieces for a media player's controls: a seek area that turns taps and horizontal drags
 * into a 0..1 fraction, a canvas progress line, a speed chip, a speed slider and sheet, a
 * play/pause glyph and an icon button. SeekArea keeps a local drag fraction that overrides the
 * outer progress while a drag is live, and reports to onSeek only on a tap or on release. Its
 * content lambda receives that fraction and a dragging flag, which match SeekLine's progress and
 * dragging parameters. The speed widgets take their snapping, stops and labels from PlaybackSpeed.
 * playClock formats the time shown in the drag bubble.
 */
package com.zenmerex.app.ui.media

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.zenmerex.app.core.player.PlaybackSpeed
import com.zenmerex.app.platform.onSecondaryClick
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.IconButton
import kotlin.math.abs

/**
 * Negative input is clamped to zero and the sub-second part is dropped; hours appear only when
 * nonzero, and then minutes are zero-padded, so 3725000 ms gives s=3725, h=1, m=2, ss="05",
 * "1:02:05", while 65000 ms gives "1:05".
 */
internal fun playClock(ms: Long): String {
    val s = ms.coerceAtLeast(0) / 1000
    val h = s / 3600; val m = (s % 3600) / 60; val ss = (s % 60).toString().padStart(2, '0')
    return if (h > 0) "$h:${m.toString().padStart(2, '0')}:$ss" else "$m:$ss"
}

/** Область перемотки: тап или перетаскивание по ширине, во время перетаскивания
 *  над точкой показывается пузырь со временем. [onSeek] зовётся по тапу и при отпускании. */
@Composable
internal fun SeekArea(
    progress: Float,
    durationMs: Long,
    onSeek: (Float) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable (fraction: Float, dragging: Boolean) -> Unit,
) {
    // Starts at 1 and is kept at least 1, so the divisions by width in the gesture handlers never
    // divide by zero, even before the first layout.
    var width by remember { mutableIntStateOf(1) }
    // Null means no drag is in progress; a non-null value is the fraction under the finger and
    // takes precedence over progress.
    var drag by remember { mutableStateOf<Float?>(null) }
    val haptic = LocalHapticFeedback.current
    // The pointerInput(Unit) blocks start once and are not restarted, so they read onSeek through
    // this updated state to call the latest lambda.
    val seek by rememberUpdatedState(onSeek)
    Box(modifier
        .onSizeChanged { width = it.width.coerceAtLeast(1) }
        .semantics { contentDescription = "Перемотка" }
        .then(if (!enabled) Modifier else Modifier
        .pointerInput(Unit) {
            // A tap seeks at once: x=150 in a width of 300 gives 0.5.
            detectTapGestures { o -> seek((o.x / width).coerceIn(0f, 1f)) }
        }
        .pointerInput(Unit) {
            // A drag starts at the touched fraction and then adds each pixel delta divided by
            // width: starting at x=60 of 300 gives 0.2, and a further 30 px gives 0.3. Release
            // seeks to the final value, while cancel drops it without seeking.
            detectHorizontalDragGestures(
                onDragStart = { o ->
                    drag = (o.x / width).coerceIn(0f, 1f)
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                },
                onDragEnd = { drag?.let { seek(it) }; drag = null },
                onDragCancel = { drag = null },
                onHorizontalDrag = { c, d ->
                    c.consume()
                    drag = (((drag ?: 0f)) + d / width).coerceIn(0f, 1f)
                },
            )
        }), contentAlignment = Alignment.TopStart,
    ) {
        // Reading drag once keeps the content's fraction and the bubble position consistent within
        // this composition.
        val d = drag
        content(d ?: progress.coerceIn(0f, 1f), d != null)
        // The bubble shows only during a drag and only with a positive duration, since its time is
        // the fraction times durationMs.
        if (d != null && durationMs > 0) {
            val density = LocalDensity.current
            val bw = with(density) { 56.dp.roundToPx() }
            val bh = with(density) { 34.dp.roundToPx() }
            // The popup is shifted left by half the bubble width to centre it over the finger, and
            // up by 34 dp; the bubble is 26 dp tall, leaving an 8 dp gap above the area. For
            // example, d=0.5 with width 300 px at density 2 gives mid=150, bw=112, x offset 94.
            val mid = (d * width).toInt()
            Popup(alignment = Alignment.TopStart, offset = IntOffset(mid - bw / 2, -bh)) {
                Box(Modifier.size(56.dp, 26.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(MaterialTheme.colorScheme.inverseSurface),
                    contentAlignment = Alignment.Center,
                ) {
                    // The time under the finger is d times the duration: 0.25 of 240000 ms is
                    // 60000 ms, shown as "1:00".
                    AppText(playClock((d * durationMs).toLong()),
                        color = MaterialTheme.colorScheme.inverseOnSurface,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

/** Тонкая линия прогресса; при перетаскивании линия толще и с точкой на позиции. */
@Composable
internal fun SeekLine(progress: Float, color: Color, modifier: Modifier = Modifier, dragging: Boolean = false) {
    Canvas(
        modifier.fillMaxWidth().height(if (dragging) 14.dp else 10.dp),
    ) {
        // The track is 4 dp while dragging, otherwise 3 dp. cy centres it vertically: with a 14 dp
        // height and a 4 dp track, cy is 5 dp.
        val track = (if (dragging) 4.dp else 3.dp).toPx()
        val cy = (size.height - track) / 2f
        val corner = CornerRadius(track / 2f, track / 2f)
        // The full-width track is drawn at 30% alpha first, then the filled part width times
        // progress on top. progress is used unclamped here; SeekArea's content receives an already
        // clamped fraction.
        drawRoundRect(color.copy(alpha = 0.3f), Offset(0f, cy), Size(size.width, track), corner)
        drawRoundRect(color, Offset(0f, cy), Size(size.width * progress, track), corner)
        if (dragging) {
            val r = 6.dp.toPx()
            // The 6 dp radius thumb sits at the filled end, vertically centred; its 12 dp diameter
            // fits inside the 14 dp dragging height.
            drawCircle(color, radius = r, center = Offset(size.width * progress, size.height / 2f))
        }
    }
}

/**
 * Speed label chip: a tap calls onCycle, while a long press gives haptic feedback and calls
 * onMore, and a secondary click also calls onMore. minimumInteractiveComponentSize keeps the touch
 * target at the Material minimum around the small label.
 */
@Composable
internal fun SpeedChip(
    speed: Float,
    onCycle: () -> Unit,
    onMore: () -> Unit,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val haptic = LocalHapticFeedback.current
    Box(
        modifier = modifier
            .minimumInteractiveComponentSize()
            .clip(RoundedCornerShape(10.dp))
            .combinedClickable(
                onClickLabel = "Скорость",
                onLongClickLabel = "Выбрать скорость",
                onClick = onCycle,
                onLongClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onMore()
                },
            )
            .onSecondaryClick(onMore),
        contentAlignment = Alignment.Center,
    ) {
        AppText(
            text = PlaybackSpeed.label(speed),
            color = color,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(color.copy(alpha = 0.14f))
                .padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}

/**
 * Слайдер скорости 0.5×–2.0×: значение округляется через [PlaybackSpeed.snap],
 * при попадании на отметку из [PlaybackSpeed.STOPS] даётся тактильный отклик.
 * Под дорожкой — отметки, нажатие на которые сразу выбирает скорость.
 */
@Composable
internal fun SpeedSlider(speed: Float, onChange: (Float) -> Unit, modifier: Modifier = Modifier) {
    val haptic = LocalHapticFeedback.current
    // Holds the last snapped value so that haptic feedback fires only when the snapped speed moves
    // onto a stop, not on every raw slider move within the same value. It is initialised from the
    // first speed and not keyed to later ones.
    var last by remember { mutableStateOf(speed) }
    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Slider(
            value = speed,
            onValueChange = { v ->
                val snapped = PlaybackSpeed.snap(v)
                if (snapped != last && snapped in PlaybackSpeed.STOPS) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                last = snapped
                if (snapped != speed) onChange(snapped)
            },
            valueRange = 0.5f..2f,
            modifier = Modifier.semantics { contentDescription = "Скорость ${PlaybackSpeed.label(speed)}" },
        )
        // Отметки под дорожкой в пропорции ширины: 0.5→0% ... 2.0→100%,
        // с отступом 10 dp по краям, чтобы совпасть с дорожкой слайдера.
        BoxWithConstraints(Modifier.fillMaxWidth().height(36.dp)) {
            val inset = 10.dp
            val usable = maxWidth - inset * 2
            PlaybackSpeed.STOPS.forEach { stop ->
                val frac = (stop - 0.5f) / 1.5f
                // Floats are compared with a tolerance rather than equality to mark the current
                // stop.
                val isCurrent = abs(stop - speed) < 0.001f
                // For stop 0.5 the box's left edge is 10 - 26 = -16 dp, so the 52 dp box is
                // centred on the track's left end.
                val x = inset + usable * frac - 26.dp   // центрируем бокс 52dp
                Box(Modifier
                    .offset(x = x, y = 0.dp)
                    .size(52.dp, 36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(
                        onClickLabel = "Скорость ${PlaybackSpeed.label(stop)}",
                        onClick = {
                            last = stop
                            onChange(stop)
                        },
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    AppText(
                        text = PlaybackSpeed.label(stop),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                        color = if (isCurrent) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * Шит выбора скорости: заголовок с текущим значением, пояснение и [SpeedSlider].
 */
@Composable
internal fun SpeedSheet(speed: Float, onChange: (Float) -> Unit, onDismiss: () -> Unit) {
    // The header repeats the current speed label; the slider's changes go straight to onChange,
    // and dismissal is left to AdaptiveSheet through onDismiss.
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppText("Скорость", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                AppText(PlaybackSpeed.label(speed), color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge,
                )
            }
            AppText("Голос звучит естественно на любой скорости. Скорость запоминается.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            SpeedSlider(speed, onChange, Modifier.padding(top = 8.dp, bottom = 12.dp))
        }
    }
}

/**
 * Loading takes precedence over playing. The spinner is 6 dp smaller than the icon size, and the
 * icon's content description follows the playing state.
 */
@Composable
internal fun PlayGlyph(playing: Boolean, loading: Boolean, tint: Color, size: Dp = 28.dp) {
    if (loading) {
        CircularProgressIndicator(modifier = Modifier.size(size - 6.dp),
            color = tint, strokeWidth = 2.dp,
        )
    } else {
        Icon(if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
            if (playing) "Пауза" else "Слушать", Modifier.size(size), tint,
        )
    }
}

/** Иконка-кнопка плеера; [label] служит описанием для доступности. */
@Composable
internal fun RoundIconButton(onClick: () -> Unit, label: String, enabled: Boolean = true, content: @Composable () -> Unit) {
    // The label becomes the button's contentDescription for accessibility, and enabled and content
    // pass through unchanged to IconButton.
    IconButton(
        onClick = onClick,
        modifier = Modifier.semantics { contentDescription = label },
        enabled = enabled,
        content = content,
    )
}
