/*
 * Compose UI for video: a poster with a play or progress badge, a full player with auto-hiding
 * controls, and a draggable mini window that can be expanded into the file viewer. The player
 * views collect a VideoEngine's state flow and redraw from each new value. Before a user action
 * starts playback, they call MediaFocus.take with a callback that pauses that engine, and only
 * then play or toggle it. VideoMiniHost watches VideoHost.mini, and keeps its own record of which
 * mini window is open in the full viewer.
 */
package com.zenmerex.app.ui.video

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.OpenInFull
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PictureInPictureAlt
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.MediaFocus
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.OnGlass
import com.zenmerex.app.ui.common.windowClass
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.FileViewer
import com.zenmerex.app.ui.media.SeekArea
import com.zenmerex.app.ui.media.playClock
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.roundToInt

/** Poster of a video: cover image + play button. [progress] — loading indicator. */
@Composable
fun VideoCover(
    bitmap: ImageBitmap?,
    durationMs: Long?,
    name: String,
    modifier: Modifier = Modifier,
    progress: Float? = null,
    blurred: Boolean = false,
    label: String? = null,
) {
    // Merging descendants makes the whole poster one accessibility node with this description, so
    // the image and icon below pass null descriptions.
    Box(
        modifier
            .background(Color(0xFF1C1F24))
            .semantics(mergeDescendants = true) { contentDescription = "Видео $name" },
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().then(if (blurred) Modifier.softened() else Modifier),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Cover has not loaded yet — dark gradient placeholder
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(listOf(Color(0xFF2B3038), Color(0xFF15171B)))),
            )
        }
        Box(
            Modifier.size(48.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f)),
            contentAlignment = Alignment.Center,
        ) {
            // The progress is clamped so that 0 still draws a small arc (0.02) and values above 1
            // draw a full ring; with no progress the play icon shows instead.
            if (progress != null) {
                CircularProgressIndicator(
                    progress = { progress.coerceIn(0.02f, 1f) },
                    modifier = Modifier.size(40.dp),
                    color = Color.White,
                    strokeWidth = 2.5.dp,
                    trackColor = Color.White.copy(alpha = 0.25f),
                )
            } else {
                Icon(Icons.Rounded.PlayArrow, null, Modifier.size(30.dp), tint = Color.White)
            }
        }
        // The duration is shown only when it is positive, and nulls are dropped. With durationMs 0
        // or null and label null the caption is empty and no badge is drawn; with both present
        // they are joined by " · ".
        val caption = listOfNotNull(durationMs?.takeIf { it > 0 }?.let { playClock(it) }, label).joinToString(" · ")
        if (caption.isNotEmpty()) {
            AppText(
                caption,
                Modifier.align(Alignment.TopStart).padding(6.dp)
                    .clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(alpha = 0.45f))
                    .padding(horizontal = 6.dp, vertical = 1.dp),
                color = Color.White, style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Applied only when blurred is true.
 */
private fun Modifier.softened(): Modifier = blur(6.dp)

/* Own playback view: Surface + control panel (play/pause, timeline, time, mute, tap to hide/show). */
@Composable
fun VideoPlayerView(
    engine: VideoEngine, modifier: Modifier = Modifier, autoplay: Boolean = true,
    onMini: (() -> Unit)? = null,
    onOutside: (() -> Unit)? = null,
) {
    val s by engine.state.collectAsState()
    // Both values are keyed by engine, so a new engine starts with the controls visible. The value
    // of tick never matters; any change to it restarts the hide timer below.
    var controls by remember(engine) { mutableStateOf(true) }
    var tick by remember(engine) { mutableStateOf(0) }   // restarts the auto-hide timer when controls are used

    // Autoplay skips an engine that is already playing or has ended. A view attached to a running
    // engine does not restart it, and a finished video is not replayed by itself.
    LaunchedEffect(engine, autoplay) {
        if (autoplay && !engine.state.value.playing && !engine.state.value.ended) {
            MediaFocus.take(engine) { engine.pause() }; engine.play()
        }
    }
    // Auto-hide the controls while playing (the bar stays while paused)
    LaunchedEffect(s.playing, controls, tick) {
        // The effect is relaunched whenever playing, controls or tick changes, which cancels the
        // pending delay. Each tick++ therefore restarts the full 3 s countdown. While paused,
        // nothing hides the bar.
        if (s.playing && controls) { delay(3000); controls = false }
    }

    // Focus is taken only when this call will start playback, before the engine toggles. tick++
    // keeps the controls up for another 3 s after the action.
    fun toggle() {
        if (!s.playing) MediaFocus.take(engine) { engine.pause() }
        engine.toggle()
        tick++
    }

    // pointerInput is keyed only by engine, so its gesture coroutine is not restarted on
    // recomposition. These holders let that coroutine read the current callback and ratio instead
    // of the ones captured when it started.
    val latestOnOutside by rememberUpdatedState(onOutside)
    val latestRatio by rememberUpdatedState(s.ratio)
    BoxWithConstraints(
        modifier.background(Color.Black)
            .pointerInput(engine) {
                // The frame is the video fitted to the box around its centre. Example: a 1000×500
                // px box with ratio 1.78 gives w/h = 2 > 1.78, so frameW ≈ 889 and frameH = 500. A
                // tap at x = 20 is 480 from the centre, more than 444.5, so it is outside. With no
                // ratio the frame is the whole box, and no tap is outside.
                detectTapGestures(
                    onDoubleTap = { toggle() },
                    onTap = { at ->
                        // A tap beside the video frame goes to onOutside, a tap on the frame shows/hides the controls
                        val r = latestRatio
                        val w = size.width.toFloat()
                        val h = size.height.toFloat()
                        val frameW = if (r != null && w / h > r) h * r else w
                        val frameH = if (r != null && w / h < r) w / r else h
                        val outside = abs(at.x - w / 2) > frameW / 2 || abs(at.y - h / 2) > frameH / 2
                        val handler = latestOnOutside
                        if (outside && handler != null) handler() else { controls = !controls; tick++ }
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        /* Video at its original aspect ratio within the available area (maxWidth/maxHeight), no
           black bands; before the ratio arrives — fill. */
        val ratio = s.ratio
        if (ratio != null) {
            // The frame fills whichever side of the area limits it. Example: a 400×800 dp area
            // with ratio 1.78 gives 0.5 < 1.78, so the frame is 400×225. A 400×600 area with ratio
            // 0.5625 gives 0.667, so the frame is 337.5×600.
            val landscape = maxWidth / maxHeight < ratio
            val w = if (landscape) maxWidth else maxHeight * ratio
            val h = if (landscape) maxWidth / ratio else maxHeight
            VideoSurface(engine, Modifier.size(w, h))
        } else VideoSurface(engine, Modifier.fillMaxSize())
        val error = s.error
        // Only one centre overlay is shown, in this order: error, then a loading spinner, then the
        // play or replay button. While playing and ready, the centre stays empty.
        when {
            error != null -> AppText(
                error, Modifier.padding(24.dp), color = Color.White, style = MaterialTheme.typography.bodyMedium,
            )
            s.buffering || !s.ready -> CircularProgressIndicator(color = Color.White)
            // Once playback has ended, the same toggle() path is behind a replay icon instead of a
            // play icon.
            !s.playing -> RoundButton(
                if (s.ended) Icons.Rounded.Replay else Icons.Rounded.PlayArrow,
                if (s.ended) "Ещё раз" else "Смотреть", 64.dp,
            ) { toggle() }
        }
        // Controls at the bottom, faded in and out.
        AnimatedVisibility(
            controls && error == null, Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(), exit = fadeOut(),
        ) { VideoBar(engine, s, onMini, { tick++ }, { toggle() }) }
    }
}

/**
 * label is used both as the click label and as the icon's description; the icon is 55% of the
 * button, about 35 dp for 64 dp.
 */
@Composable
private fun RoundButton(icon: ImageVector, label: String, size: Dp, onClick: () -> Unit) {
    Box(
        Modifier.size(size).clip(CircleShape).background(Color.Black.copy(alpha = 0.5f))
            .clickable(onClickLabel = label, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, label, Modifier.size(size * 0.55f), tint = Color.White) }
}

/**
 * Draws only from the passed-in state s. onTouch bumps the parent's tick so that seeking or muting
 * keeps the bar visible. onToggle already does this inside toggle().
 */
@Composable
private fun VideoBar(
    engine: VideoEngine, s: VideoState, onMini: (() -> Unit)?,
    onTouch: () -> Unit, onToggle: () -> Unit,
) {
    // Holds the volume in effect before muting, so that unmuting can restore it; it is reset when
    // the engine changes.
    var savedVolume by remember(engine) { mutableFloatStateOf(1f) }
    Column(
        Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f))))
            .padding(horizontal = 8.dp)
            .padding(top = 16.dp, bottom = 4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppText(playClock(s.positionMs), Modifier.padding(horizontal = 8.dp), color = Color.White, style = MaterialTheme.typography.labelMedium)
            // SeekArea reports a fraction, and the target position is that fraction of the
            // duration. Example: f = 0.25 with durationMs 200000 seeks to 50000. Seeking is
            // disabled until the duration is positive.
            SeekArea(
                progress = s.part, durationMs = s.durationMs,
                onSeek = { f -> onTouch(); engine.seekTo((f * s.durationMs).toLong()) },
                modifier = Modifier.weight(1f),
                enabled = s.durationMs > 0,
            ) { _, _ ->
                Box(Modifier.size(12.dp).clip(CircleShape).background(Color.White))
            }
            AppText(playClock(s.durationMs), Modifier.padding(horizontal = 8.dp), color = Color.White, style = MaterialTheme.typography.labelMedium)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onToggle) {
                Icon(
                    if (s.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    if (s.playing) "Пауза" else "Смотреть", tint = Color.White,
                )
            }
            val muted = s.volume <= 0f
            // Muting saves the current volume and sets 0. Example: at 0.6, mute saves 0.6, and
            // unmute sets 0.6 again. If the saved value is not positive, unmute sets 1.
            IconButton(onClick = {
                onTouch()
                if (muted) engine.setVolume(savedVolume.takeIf { it > 0f } ?: 1f) else { savedVolume = s.volume; engine.setVolume(0f) }
            }) {
                Icon(
                    if (muted) Icons.AutoMirrored.Rounded.VolumeOff else Icons.AutoMirrored.Rounded.VolumeUp,
                    if (muted) "Включить звук" else "Выключить звук", tint = Color.White,
                )
            }
            Spacer(Modifier.weight(1f))
            // The minimize button appears only when the caller supplies onMini.
            if (onMini != null) {
                IconButton(onClick = onMini) {
                    Icon(Icons.Rounded.PictureInPictureAlt, "Свернуть", tint = Color.White)
                }
            }
        }
    }
}

/* Key by handle/path so the same file shares playback. */
fun videoKey(t: FileTarget): String =
    listOfNotNull(t.machineId, t.sessionId, t.path, t.media?.handle?.id).joinToString("|")

/* Host of the background video: the mini window overlay, and the full viewer once the mini window is expanded. */
@Composable
fun VideoMiniHost(modifier: Modifier = Modifier) {
    // expanded records which Mini is open in the full viewer. It is set only from the overlay and
    // cleared only by the viewer's onClose.
    val mini by VideoHost.mini.collectAsState()
    var expanded by remember { mutableStateOf<VideoHost.Mini?>(null) }

    // The overlay is drawn whenever VideoHost.mini has a value, even while that entry is also
    // expanded.
    mini?.let { m -> VideoMini(m, modifier, onExpand = { expanded = m }) }

    expanded?.let { m ->
        val target = remember(m) { FileTarget.local(m.file, m.target.name, m.target.note, m.target.mimeType) }
        OnGlass {
            FileViewer(
                targets = listOf(target), start = 0,
                engines = mapOf(target to m.key),
                onClose = { expanded = null },
            )
        }
    }
}

/* Draggable mini window: video surface, expand/close in the corner, play/pause and a position line. */
@Composable
private fun VideoMini(mini: VideoHost.Mini, modifier: Modifier, onExpand: () -> Unit) {
    val s by mini.engine.state.collectAsState()
    // The drag offset is keyed by mini, so a new mini window starts at its anchored corner.
    var offset by remember(mini) { mutableStateOf(Offset.Zero) }
    // Before the engine reports a ratio, the window assumes 16:9.
    val ratio = s.ratio ?: (16f / 9f)
    // The ratio is clamped to 0.56–1.8: wide videos get 240 dp width, tall ones 150 dp, and the
    // height is width divided by the clamped ratio. Example: 16:9 gives 240×135; 9:16 (0.5625)
    // gives 150×≈267; a ratio of 3 clamps to 1.8, giving 240×≈133.
    val width = if (ratio.coerceIn(0.56f, 1.8f) >= 1f) 240.dp else 150.dp
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.BottomEnd) {
        Surface(
            Modifier
                // Bottom inset depends on the window class; the offset follows the drag.
                .padding(end = 16.dp, bottom = if (windowClass().panes) 24.dp else 96.dp)
                .offset { IntOffset(offset.x.roundToInt(), offset.y.roundToInt()) }
                .shadow(8.dp, RoundedCornerShape(12.dp))
                .size(width, width / ratio.coerceIn(0.56f, 1.8f))
                // Dragging moves the window; the changes are consumed.
                .pointerInput(mini) { detectDragGestures { change, drag -> change.consume(); offset += drag } },
            shape = RoundedCornerShape(12.dp),
            color = Color.Black,
        ) {
            // A tap anywhere on the window expands it; the buttons drawn on top handle their own
            // clicks.
            Box(
                Modifier.fillMaxSize().clickable(onClickLabel = "Открыть видео", onClick = onExpand),
                contentAlignment = Alignment.TopStart,
            ) {
                VideoSurface(mini.engine, Modifier.fillMaxSize())
                // Expand / close in the corner.
                Row(
                    Modifier.align(Alignment.TopEnd),
                    verticalAlignment = Alignment.Top,
                ) {
                    IconButton(onClick = onExpand, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Rounded.OpenInFull, "Развернуть", tint = Color.White)
                    }
                    // Closing goes through VideoHost.closeMini.
                    IconButton(onClick = { VideoHost.closeMini() }, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Rounded.Close, "Закрыть", tint = Color.White)
                    }
                }
                // Uses the same pattern as the full player: focus is taken only when starting
                // playback, then the engine toggles.
                IconButton(
                    onClick = { if (!s.playing) MediaFocus.take(mini.engine) { mini.engine.pause() }; mini.engine.toggle() },
                    modifier = Modifier.align(Alignment.BottomStart).size(40.dp),
                ) {
                    Icon(
                        if (s.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        if (s.playing) "Пауза" else "Смотреть", tint = Color.White,
                    )
                }
                // Position line
                Box(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // A faint full-width track, with the played part drawn over it below.
                    Box(Modifier.fillMaxWidth().height(2.dp).background(Color.White.copy(alpha = 0.3f)))
                    // The bright bar's width is s.part of the track, so 0.5 covers half of it.
                    Box(Modifier.fillMaxWidth(s.part).height(2.dp).background(Color.White))
                }
            }
        }
    }
}
