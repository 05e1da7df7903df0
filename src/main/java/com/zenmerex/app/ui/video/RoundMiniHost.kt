/*
 * Shows a draggable floating mini-player for a round video message. It appears only while
 * NowPlaying holds a Round item with no error, RoundPlayback.video has published an engine, and
 * the bubble count is zero. RoundMiniHost reads these three state flows and installs a RoundEngine
 * factory once. RoundMini then stacks, inside one square, a dark backdrop, the video, a tap layer,
 * a progress ring, a centre status badge and a close button. Every playback action goes back
 * through NowPlaying, while the drag offset stays local to the composition.
 */
package com.zenmerex.app.ui.video

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.NowPlaying
import com.zenmerex.app.core.player.NowState
import com.zenmerex.app.core.player.PlayKind
import kotlin.math.roundToInt

/**
 * Side of the square that holds the video, tap layer and ring, since all three fill it.
 */
private val MiniSide = 132.dp

@Composable
fun RoundMiniHost(modifier: Modifier = Modifier) {
    // The Unit key runs this once each time the host enters composition, handing NowPlaying a
    // lambda that builds RoundEngine instances.
    LaunchedEffect(Unit) {
        NowPlaying.installRounds { RoundEngine() }
    }
    val state = NowPlaying.state.collectAsState().value
    val engine = RoundPlayback.video.collectAsState().value
    val bubbles = RoundPlayback.bubbles.collectAsState().value
    // Пока открыт хотя бы один бабл, мини-плеер не показываем.
    if (state == null || state.item.kind != PlayKind.Round || state.error != null || engine == null || bubbles > 0) return
    // The checks above block every other case, so RoundMini always gets a non-null engine and
    // state.
    RoundMini(engine, state, modifier)
}

@Composable
private fun RoundMini(engine: VideoEngine, state: NowState, modifier: Modifier) {
    val shape = LocalRoundVideoShape.current
    // The drag offset lives only while RoundMini is composed, so once the host hides it, the next
    // mini starts back at the default corner.
    var offset by remember { mutableStateOf(Offset.Zero) }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
        // The offset is applied after the padding, so dragging moves the mini from its anchor:
        // 132dp from the top when the status bar has a nonzero inset, else 96dp.
        Box(
            modifier =
                Modifier
                    .padding(top = if (WindowInsets.statusBars.getTop(LocalDensity.current) > 0) 132.dp else 96.dp, end = 12.dp)
                    .offset { IntOffset(offset.x.roundToInt(), offset.y.roundToInt()) }
                    .size(MiniSide)
                    .pointerInput(Unit) {
                        // Drag deltas are in pixels and add up, so drags of (10, 5) then (-4, 0)
                        // leave the offset at (6, 5). Consuming each change keeps parent scrollers
                        // from also reacting.
                        detectDragGestures { change, drag ->
                            change.consume()
                            offset += drag
                        }
                    },
        ) {
            // The shadow comes before the clip so it can draw outside the shape, and the dark fill
            // shows while the video has no frame.
            Box(
                Modifier.fillMaxSize()
                    .shadow(elevation = 8.dp, shape = shape)
                    .clip(shape)
                    .background(Color(0xFF1C1F24)),
            )
            VideoSurface(
                engine = engine,
                modifier = Modifier.fillMaxSize(),
                fullscreen = true,
                clip = shape,
            )

            // Тап по кружку — пауза/продолжить.
            val tapLabel = if (state.playing) "Пауза" else "Смотреть"
            // Clickable layer above the video; it checks state.playing at tap time to pause or
            // resume.
            Box(
                Modifier.fillMaxSize().clip(shape)
                    .clickable(onClickLabel = tapLabel) {
                        if (state.playing) NowPlaying.pause() else NowPlaying.resume()
                    },
            )
            Canvas(Modifier.fillMaxSize().padding(2.dp)) {
                // The ring is inset by 2dp so the 3dp stroke stays inside the square;
                // state.progress gives the share of the shape's outline to draw.
                drawRing(shape, state.progress, Color.White.copy(alpha = 0.92f), 3.dp.toPx())
            }

            // По центру — индикатор загрузки или значок воспроизведения на паузе.
            if (state.loading) {
                // Loading takes priority, so the play badge appears only when playback is paused
                // and not loading.
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center).size(32.dp),
                    color = Color.White,
                    strokeWidth = 2.5.dp,
                )
            } else if (!state.playing) {
                Box(Modifier.align(Alignment.Center).size(40.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f)), contentAlignment = Alignment.Center) {
                    Icon(Icons.Rounded.PlayArrow, null, Modifier.size(26.dp), tint = Color.White)
                }
            }

            // A 44dp touch target around the 28dp visible circle, shifted 10dp past the top-right
            // corner.
            Box(Modifier.align(Alignment.TopEnd).offset(x = 10.dp, y = (-10).dp).size(44.dp).clip(CircleShape)
                .clickable(onClickLabel = "Закрыть видеосообщение") { NowPlaying.close() },
                contentAlignment = Alignment.Center,
                ) {
                Box(Modifier.size(28.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
                    Icon(Icons.Rounded.Close, contentDescription = "Закрыть видеосообщение", Modifier.size(18.dp), tint = Color.White)
                }
            }
        }
    }
}
