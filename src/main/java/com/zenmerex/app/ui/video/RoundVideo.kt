/*
 * Renders a chat round video message and picks one of three frame states: the shared NowPlaying
 * queue is playing this item (RoundPlaying), there is no local file yet (cover with a play icon or
 * download ring), or a local file plays in its own engine (RoundPlayer). RoundVideo collects
 * NowPlaying.state and animates the frame wider while its item plays. It also places an optional
 * transcript button on the left, on the right or inside the frame. drawRing draws progress along
 * any shape. On a circle, RoundPlaying adds a draggable seek ring: ringPart turns a touch angle
 * into a fraction, which goes to NowPlaying.seekTo. RoundPlayer stays muted and looping, and plays
 * only while RoundAutoplay.take grants it; a tap switches it to sound from the start.
 */
package com.zenmerex.app.ui.video

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.player.MediaFocus
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.NowState
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.ui.chat.MessageAction
import com.zenmerex.app.ui.chat.attachmentClicks
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.media.LocalVoiceTranscriber
import com.zenmerex.app.ui.media.TranscriptButton
import com.zenmerex.app.ui.media.TranscriptUnder
import com.zenmerex.app.ui.media.playClock

import java.io.File

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * 60_000 ms, that is one minute.
 */
const val ROUND_MAX_MS = 60_000L

/** Форма кадра — круг по умолчанию; снаружи можно подать другую. */
val LocalRoundVideoShape = staticCompositionLocalOf<Shape> { CircleShape }

/** Размер кадра по умолчанию. */
val RoundVideoSize = 220.dp

/**
 * Круглое видеосообщение. Пока [play] играет в [NowPlaying], кадр растёт до ширины колонки.
 * [name] — для подписи скринридера («Видеосообщение …»).
 */
@Composable
fun RoundVideo(
    file: File?,
    cover: ImageBitmap?,
    durationMs: Long?,
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = RoundVideoSize,
    shape: Shape = LocalRoundVideoShape.current,
    /** 0..1 — кольцо загрузки; `< 0` — неопределённый спиннер; null — значок воспроизведения. */
    progress: Float? = null,
    /** Тап по кадру без файла (вместе с переключением [play], если он задан). */
    onOpen: (() -> Unit)? = null,
    /** Пункты меню кадра. */
    actions: () -> List<MessageAction> = { emptyList() },
    /** Элемент очереди [NowPlaying] для этого кадра; null — без общей очереди. */
    play: PlayItem? = null,
    /** Очередь для [NowPlaying.toggle]. */
    queue: () -> List<PlayItem> = { listOfNotNull(play) },
    /** Создаёт [VideoEngine] для файла. */
    open: (File) -> VideoEngine = OpenVideoEngine,
    /** Где показать кнопку расшифровки (нужен [LocalVoiceTranscriber] и [play]); null — не показывать. */
    transcribeAt: TranscribeAt? = TranscribeAt.Right,
) {
    // Recomposes on every change of the shared player state, including changes for other items.
    val np by NowPlaying.state.collectAsState()
    // состояние общего плеера относится к этому кадру, только если играет именно [play] и без ошибки
    val now = np?.takeIf { play != null && it.item.id == play.id && it.error == null }
    // Null when there is no play item, so the frame falls back to onOpen or to its own player.
    val tap = play?.let { p -> { NowPlaying.toggle(p.id, queue) } }
    // The transcriber is looked up only with a play item; the transcript button and
    // TranscriptUnder both need it.
    val t = if (play != null) LocalVoiceTranscriber.current else null
    BoxWithConstraints(modifier) {
        // играющий кадр растёт до ширины колонки за вычетом места под кнопку расшифровки сбоку
        val target = (maxWidth - if (t != null && play != null && transcribeAt != null && transcribeAt != TranscribeAt.Inside) 52.dp else 8.dp).coerceIn(size, 440.dp)
        // Only a playing state uses target; pausing springs the frame back to size.
        val dim by animateDpAsState(if (now?.playing == true) target else size,
            spring(dampingRatio = 0.8f, stiffness = 400f), label = "round")
        val transcriptBtn = @Composable { m: Modifier ->
            if (t != null && play != null) TranscriptButton(t, play, true, Color.White, m, Color.Black.copy(0.45f))
        }
        // Side button boxes take height dim, so the button stays level with the frame's bottom
        // while it grows.
        Row(verticalAlignment = Alignment.Top) {
            if (transcribeAt == TranscribeAt.Left)
                Box(Modifier.padding(end = 4.dp).height(dim), Alignment.BottomCenter) { transcriptBtn(Modifier) }
            Column(Modifier.width(dim)) {
                Box(Modifier.size(dim)) {
                    // Merging descendants lets a screen reader announce the whole frame as one
                    // node with the name.
                    Box(Modifier.fillMaxSize().semantics(mergeDescendants = true) { contentDescription = "Видеосообщение $name" }) {
                        when {
                            // Order matters: the shared player wins over a local file; a missing
                            // file comes next.
                            now != null -> RoundPlaying(now, cover, shape, actions)
                            file == null -> {
                                RoundCover(cover, shape)
                                // тап по кадру без файла: сначала onOpen, затем переключение в очереди
                                val order = tap
                                    ?.let { toggle -> { onOpen?.invoke(); toggle() } }
                                    ?: onOpen
                                // Clipping to the shape keeps clicks outside the circle from
                                // counting.
                                val ring = Modifier.fillMaxSize().clip(shape)
                                Box(ring.attachmentClicks(order, "Смотреть", actions), contentAlignment = Alignment.Center) {
                                    Box(Modifier.size(48.dp).clip(CircleShape)
                                        .background(Color.Black.copy(alpha = 0.45f)), Alignment.Center) {
                                        when {
                                            // A negative progress means the total size is unknown,
                                            // so an indeterminate spinner is shown.
                                            progress != null && progress < 0f -> CircularProgressIndicator(Modifier.size(40.dp), Color.White, strokeWidth = 2.5.dp)
                                            // Clamped so the arc is always visible: 0 draws a 2%
                                            // arc, and values above 1 draw a full ring.
                                            progress != null -> CircularProgressIndicator({ progress.coerceIn(0.02f, 1f) }, Modifier.size(40.dp), Color.White, strokeWidth = 2.5.dp, trackColor = Color.White.copy(alpha = 0.25f))
                                            else -> Icon(Icons.Rounded.PlayArrow, null, Modifier.size(30.dp), Color.White)
                                        }
                                    }
                                }
                                (durationMs?.takeIf { it > 0 })?.let { Pill(playClock(it), false, Modifier.align(Alignment.BottomStart)) }
                            }
                            else -> RoundPlayer(file, cover, durationMs, shape, actions, open, tap)
                        }
                    }
                    // Inside puts the button over the frame's top-right corner, which is why
                    // target keeps only 8dp for that case.
                    if (transcribeAt == TranscribeAt.Inside)
                        transcriptBtn(Modifier.align(Alignment.TopEnd))
                }
                // Sits below the frame in the column, so it shares the animated width dim.
                if (t != null && play != null) TranscriptUnder(t, play) {}
            }
            if (transcribeAt == TranscribeAt.Right)
                Box(Modifier.padding(start = 4.dp).height(dim), Alignment.BottomCenter) { transcriptBtn(Modifier) }
        }
    }
}

/**
 * Кадр, который сейчас играет в [NowPlaying]: поверхность [RoundPlayback], тап — пауза/продолжение,
 * у круга — перемотка по кольцу ([ringSeek]).
 */
@Composable
private fun RoundPlaying(s: NowState, cover: ImageBitmap?, shape: Shape, actions: () -> List<MessageAction>) {
    // Null until a surface is available; only the cover shows then.
    val video = RoundPlayback.video.collectAsState().value
    // кадр виден в окне (не схлопнут до 1px)
    val seen = remember { mutableStateOf(true) }
    val visible = seen.value
    // Keyed on visibility: each change disposes the last effect. shown(false) runs only if
    // shown(true) ran before, so the calls stay paired, also when leaving composition.
    DisposableEffect(visible) {
        if (visible) RoundPlayback.shown(true)
        onDispose { if (visible) RoundPlayback.shown(false) }
    }
    Box(Modifier.fillMaxSize().onGloballyPositioned {
        // boundsInWindow is clipped to the window, so a frame scrolled out of view ends up at 1px
        // or less in one dimension.
        val r = it.boundsInWindow(); seen.value = r.right - r.left > 1f && r.bottom - r.top > 1f
    }, Alignment.TopStart) {
        RoundCover(cover, shape)
        // The video surface is attached only while the frame is on screen; the cover stays under
        // it.
        if (seen.value) video?.let { VideoSurface(it, Modifier.fillMaxSize(), true, shape) }
        // доля, которую палец держит на кольце; null — не перематываем
        val ring = remember { mutableStateOf<Float?>(null) }
        // Only circular frames get ring seeking; other shapes get only tap to pause or resume.
        val tap = Modifier.fillMaxSize().clip(shape)
            .then(if (shape == CircleShape) Modifier.ringSeek(s, 10.dp) { ring.value = it } else Modifier)
            .attachmentClicks(
                { if (s.playing) NowPlaying.pause() else NowPlaying.resume() },
                if (s.playing) "Пауза" else "Смотреть со звуком", actions)
        Box(tap)
        // While a finger holds the ring, its fraction replaces playback progress. The 10dp padding
        // matches the ringSeek inset, so the ring is drawn where touches are accepted.
        RoundSeekRing(ring.value ?: s.progress, ring.value != null, shape, Modifier.fillMaxSize().padding(if (shape == CircleShape) 10.dp else 2.dp))
        if (s.loading) CircularProgressIndicator(Modifier.align(Alignment.Center).size(40.dp),
            Color.White, strokeWidth = 2.5.dp)
        else if (!s.playing) Box(Modifier.align(Alignment.Center).size(48.dp).clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.45f)), Alignment.Center)
            { Icon(Icons.Rounded.PlayArrow, null, Modifier.size(30.dp), Color.White) }
        // Shows remaining time, floored at zero. Example: duration 30 000, position 31 000 gives
        // 0.
        Pill(playClock((s.durationMs - s.positionMs).coerceAtLeast(0)), false, Modifier.align(Alignment.BottomStart))
    }
}

/** Перемотка движением пальца по кольцу, отстоящему на [inset] от края. */
private fun Modifier.ringSeek(s: NowState, inset: Dp, onDrag: (Float?) -> Unit): Modifier = pointerInput(s.durationMs) {
    // With no known duration there is no seeking; every touch stays a plain tap.
    if (s.durationMs <= 0) return@pointerInput
    awaitEachGesture {
        val first = awaitFirstDown()
        val w = size.width.toFloat(); val h = size.height.toFloat()
        val d = (first.position - Offset(w / 2f, h / 2f)).getDistance()
        // перематывают только касания у самого кольца; остальное — обычный тап
        if (abs(d - (minOf(w, h) / 2f - inset.toPx())) > inset.toPx()) return@awaitEachGesture
        // Seeking starts at the first touch point, so a touch on the ring that is lifted without
        // moving still seeks there.
        var last = ringPart(first.position, w, h)
        onDrag(last)
        while (true) {
            val ev = awaitPointerEvent()
            // The gesture ends when the first finger's change is missing or the finger is lifted.
            val ch = ev.changes.firstOrNull { it.id == first.id } ?: break
            if (!ch.pressed) break
            last = ringPart(ch.position, w, h)
            onDrag(last)
            // Each move is consumed so other handlers can see it as used.
            ch.consume()
        }
        // Example: a fraction of 0.25 on a 40 000 ms clip seeks to 10 000 ms.
        NowPlaying.seekTo((last * s.durationMs).toLong())
        // Clears the held fraction, so the ring returns to playback progress.
        onDrag(null)
    }
}

/** Доля по кольцу для точки [o]: 0 — вверху, дальше по часовой. */
internal fun ringPart(o: Offset, w: Float, h: Float): Float =
    ((atan2(o.y - h / 2f, o.x - w / 2f) * 180f / PI.toFloat() + 90f + 360f) % 360f) / 360f

/** Кольцо прогресса с бегунком; [held] — палец на кольце, бегунок крупнее. */
@Composable
private fun RoundSeekRing(part: Float, held: Boolean, shape: Shape, modifier: Modifier) {
    Canvas(modifier) {
        val w = 3.dp.toPx()
        // Non-circular shapes get only the progress outline, with no track or thumb.
        if (shape != CircleShape) {
            drawRing(shape, part, Color.White.copy(alpha = 0.92f), w)
            return@Canvas
        }
        val half = w / 2f
        // The radius is reduced by half the stroke, so the stroke stays inside the canvas.
        drawCircle(Color.White.copy(alpha = 0.28f), size.minDimension / 2f - half, style = Stroke(width = w))
        // Starts at −90°, which is 12 o'clock. Example: a part of 0.5 sweeps 180° to 6 o'clock.
        drawArc(Color.White.copy(alpha = 0.95f), -90f, part.coerceIn(0f, 1f) * 360f, false,
            topLeft = Offset(half, half),
            size = Size(size.width - w, size.height - w), style = Stroke(width = w, cap = StrokeCap.Round))
        // Same mapping as the arc's end: part 0 is −90°, the top; converted to radians for cos and
        // sin.
        val angle = (part.coerceIn(0f, 1f) * 360f - 90f) * PI.toFloat() / 180f
        val r = size.minDimension / 2f - half
        // The thumb grows from 6dp to 9dp while held.
        drawCircle(Color.White, (if (held) 9.dp else 6.dp).toPx(),
            Offset(size.width / 2f + cos(angle) * r, size.height / 2f + r * sin(angle)))
    }
}

/** Обложка кадра, обрезанная по [shape]; без обложки — тёмная заливка. */
@Composable
private fun RoundCover(cover: ImageBitmap?, shape: Shape) {
    // The dark fill stays visible when there is no cover.
    Box(Modifier.fillMaxSize().clip(shape).background(Color(0xFF1C1F24)), Alignment.TopStart) {
        if (cover != null) Image(cover, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}

/**
 * Собственный плеер кадра: без звука и по кругу, пока автовоспроизведение ([RoundAutoplay]) за ним;
 * тап включает звук с начала, затем — пауза/продолжение. Если задан [toPlayer], тап уходит туда.
 */
@Composable
private fun RoundPlayer(
    file: File,
    cover: ImageBitmap?,
    durationMs: Long?,
    shape: Shape,
    actions: () -> List<MessageAction>,
    open: (File) -> VideoEngine,
    toPlayer: (() -> Unit)? = null,
) {
    // One engine per file path; a new path creates a new engine, and the old one is released by
    // the effect below.
    val player = remember(file.path) { open(file) }
    val state by player.state.collectAsState()
    // звук включён тапом
    val live = remember(player) { mutableStateOf(false) }
    // Releases the engine when it is replaced or the frame leaves composition.
    DisposableEffect(player) { onDispose { player.release() } }
    // без звука и по кругу; играет, только если автовоспроизведение досталось этому кадру
    fun quiet() {
        live.value = false
        player.setVolume(0f)
        player.setLooping(true)
        if (RoundAutoplay.take(player)) {
            player.seekTo(0L)
            player.play()
            return
        }
        player.pause()
    }
    // Runs once for each engine.
    LaunchedEffect(player) { quiet() }
    // автовоспроизведение освободилось — пробуем занять его снова
    LaunchedEffect(RoundAutoplay.freed.intValue) {
        if (!live.value && !player.state.value.playing) quiet()
    }
    // досмотрели со звуком — обратно в тихий режим
    LaunchedEffect(live.value, state.ended) {
        if (live.value && state.ended) quiet()
    }
    // A toPlayer callback takes priority. Otherwise the first tap plays with sound from the start,
    // and later taps toggle pause.
    fun tap() {
        if (toPlayer != null) {
            toPlayer()
            return
        }
        if (!live.value) {
            live.value = true
            // MediaFocus gets a callback that pauses this engine.
            MediaFocus.take(player) { player.pause() }
            player.setLooping(false)
            player.setVolume(1f)
            player.seekTo(0L)
            player.play()
            return
        }
        if (state.playing) {
            player.pause()
            return
        }
        MediaFocus.take(player) { player.pause() }
        player.play()
    }
    Box(Modifier.fillMaxSize(), Alignment.TopStart) {
        RoundCover(cover, shape)
        // On an engine error only the cover is shown.
        if (state.error == null) VideoSurface(player, Modifier.fillMaxSize(), true, shape)

        val image = Modifier.fillMaxSize().clip(shape).attachmentClicks({ tap() },
            if (live.value && state.playing) "Пауза" else "Смотреть со звуком", actions)
        Box(image)
        // The progress outline and play icon appear only in sound mode; muted mode shows just the
        // clock with a mute icon.
        if (live.value) {
            Canvas(Modifier.fillMaxSize().padding(2.dp)) { drawRing(shape, state.part, Color.White.copy(alpha = 0.92f), 3.dp.toPx()) }
            if (!state.playing) Box(Modifier.align(Alignment.Center).size(48.dp).clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.45f)), Alignment.Center) { Icon(Icons.Rounded.PlayArrow, null, Modifier.size(30.dp), Color.White) }
        }
        // длительность: из плеера, если он её уже знает, иначе переданная
        val total = state.durationMs.takeIf { it > 0 } ?: durationMs ?: 0L
        // Sound mode counts down the remaining time, for example total 15 000 and position 4 000
        // give 11 000. Muted mode shows the full length.
        Pill(playClock(if (live.value) (total - state.positionMs).coerceAtLeast(0) else total), !live.value, Modifier.align(Alignment.BottomStart))
    }
}

/**
 * A duration label; the 30dp and 22dp padding move it in from the bottom-left corner, inside the
 * circle's curve.
 */
@Composable
private fun Pill(text: String, muted: Boolean, modifier: Modifier) {
    Row(modifier.padding(start = 30.dp, bottom = 22.dp)
        .clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.45f))
        .padding(horizontal = 7.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        AppText(text, color = Color.White, style = MaterialTheme.typography.labelSmall)
        // muted — кадр играет без звука
        if (muted) Icon(Icons.AutoMirrored.Rounded.VolumeOff, null, Modifier.padding(start = 3.dp).size(12.dp), Color.White)
    }
}

/**
 * Обводит долю [part] контура [shape]: у круга — дугой от 12 ч по часовой,
 * у прочих форм — сегментом их контура.
 */
fun DrawScope.drawRing(shape: Shape, part: Float, color: Color, width: Float) {
    // Zero or negative parts draw nothing.
    if (part <= 0f) return
    val sw = Stroke(width = width, cap = StrokeCap.Round)
    if (shape == CircleShape) {
        // The arc is inset by half the stroke width so it is not cut at the edges.
        drawArc(color, -90f, part.coerceIn(0f, 1f) * 360f, false,
            topLeft = Offset(width / 2f, width / 2f),
            size = Size(size.width - width, size.height - width), style = sw)
        return
    }
    // Turns every outline kind into a path, so any shape can be measured.
    val path = when (val o = shape.createOutline(size, layoutDirection, this)) {
        is Outline.Rectangle -> Path().apply { addRect(o.rect) }
        is Outline.Rounded -> Path().apply { addRoundRect(o.roundRect) }
        is Outline.Generic -> o.path
    }
    // The path is measured as closed, so its length includes the closing edge. Example: a part of
    // 0.5 covers half of the perimeter.
    val pm = PathMeasure().apply { setPath(path, true) }
    val seg = Path()
    // getSegment returns false for an empty segment, and then nothing is drawn.
    if (pm.getSegment(0f, pm.length * part.coerceIn(0f, 1f), seg, true)) drawPath(seg, color, style = sw)
}
