package com.zenmerex.app.platform

import androidx.compose.ui.window.DialogProperties
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.ui.common.Dialog
import java.util.concurrent.Executors
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

// Single-shot guard + a single long-lived "game-sound" daemon thread shared by every caller,
// so two sounds never play at once.
private val gameSoundBusy = AtomicBoolean(false)
private val gameSoundThread: ExecutorService = Executors.newSingleThreadExecutor { r ->
    Thread(r, "game-sound").apply { isDaemon = true }
}

/* Delegates to the activity's system back handling. */
@androidx.compose.runtime.Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    androidx.activity.compose.BackHandler(enabled = enabled, onBack = onBack)
}

/* Identity on Android. */
@androidx.compose.runtime.Composable
fun androidx.compose.ui.Modifier.smoothWheel(
    state: androidx.compose.foundation.gestures.ScrollableState,
    reverse: Boolean,
): androidx.compose.ui.Modifier = this

/* Light/dark the bar icons over the dialog window with its content, as the main window does. */
@androidx.compose.runtime.Composable
fun DialogSystemBars(light: Boolean) {
    val view = androidx.compose.ui.platform.LocalView.current
    androidx.compose.runtime.SideEffect {
        // Outside a dialog window there is nothing to tint. The check repeats after every
        // recomposition, so a change of light is applied.
        val dialogWindow = (view.parent as? androidx.compose.ui.window.DialogWindowProvider)?.window
            ?: return@SideEffect
        val controller = androidx.core.view.WindowCompat.getInsetsController(dialogWindow, view)
        controller.isAppearanceLightStatusBars = light
        controller.isAppearanceLightNavigationBars = light
    }
}

@androidx.compose.runtime.Composable
fun AdaptiveSheetDialog(
    onDismissRequest: () -> Unit,
    guarded: Boolean,
    scrim: androidx.compose.ui.graphics.Color,
    content: @androidx.compose.runtime.Composable () -> Unit,
) {
    // Guarded only turns off dismissal by outside tap; back-press dismissal stays at its default.
    // Without the platform width, the content sets its own size.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnClickOutside = !guarded,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // In the dialog's content this is the dialog's own view, whose parent provides the window.
        val view = androidx.compose.ui.platform.LocalView.current
        // The scrim is drawn as the dialog window's own dim, using the scrim colour's alpha.
        androidx.compose.runtime.SideEffect {
            (view.parent as? androidx.compose.ui.window.DialogWindowProvider)
                ?.window?.setDimAmount(scrim.alpha)
        }
        content()
    }
}

/* Android has no OS drag-and-drop. */
fun androidx.compose.ui.Modifier.appDragSource(
    payload: () -> String,
    onEnded: (moved: Boolean) -> Unit,
): androidx.compose.ui.Modifier = this

fun androidx.compose.ui.Modifier.resizeCursor(vertical: Boolean = false): androidx.compose.ui.Modifier = this

fun androidx.compose.ui.Modifier.onSecondaryClick(onClick: () -> Unit): androidx.compose.ui.Modifier = this

/* Identity on Android; keeps the call sites uniform across actuals. */
fun androidx.compose.ui.Modifier.onMiddleClick(onClick: () -> Unit): androidx.compose.ui.Modifier = this

/* Touch has no pointer to leave the window. */
fun pointerOutsideAppWindows(): Boolean = false

/* No cross-device shortcut on Android. */
fun revealOnThisDevice(path: String, machineNames: List<String>): Boolean = false

/* Identity on Android. */
fun androidx.compose.ui.Modifier.sheetImePadding(): androidx.compose.ui.Modifier = this

/* Identity on Android. */
fun androidx.compose.ui.Modifier.tapAwayHidesKeyboard(): androidx.compose.ui.Modifier = this

/* No scrollbar drawn on touch. */
@androidx.compose.runtime.Composable
fun VerticalScrollbarFor(
    state: androidx.compose.foundation.lazy.LazyListState,
    modifier: androidx.compose.ui.Modifier,
    reverseLayout: Boolean = false,
) { }

/* Touch has no hover; only the content is shown. */
@androidx.compose.runtime.Composable
fun Tooltip(
    text: String,
    atCursor: Boolean = false,
    detail: String? = null,
    above: Boolean = false,
    content: @androidx.compose.runtime.Composable () -> Unit,
) {
    content()
}

/* No OS drag-and-drop on touch. */
@androidx.compose.runtime.Composable
fun androidx.compose.ui.Modifier.appDropTarget(
    accepts: (String) -> Boolean,
    onHover: (path: String, localOffset: androidx.compose.ui.geometry.Offset) -> Unit,
    onDrop: (path: String, localOffset: androidx.compose.ui.geometry.Offset) -> Boolean,
): androidx.compose.ui.Modifier = this

/* No OS drag-and-drop on touch. */
@androidx.compose.runtime.Composable
fun androidx.compose.ui.Modifier.chatDropTarget(
    onHover: (localOffset: androidx.compose.ui.geometry.Offset) -> Unit,
    onDrop: (chat: String, localOffset: androidx.compose.ui.geometry.Offset) -> Boolean,
): androidx.compose.ui.Modifier = this

/* Identity on Android. */
fun androidx.compose.ui.Modifier.edgeSwipeBack(onBack: () -> Unit): androidx.compose.ui.Modifier = this

/* No OS drag-and-drop to source from on touch. */
fun androidx.compose.ui.Modifier.chatDragSource(chat: String): androidx.compose.ui.Modifier = this

/* No scrollbar drawn on touch. */
@androidx.compose.runtime.Composable
fun VerticalScrollbarFor(
    state: androidx.compose.foundation.ScrollState,
    modifier: androidx.compose.ui.Modifier,
) { }

/* No scrollbar drawn on touch. */
@androidx.compose.runtime.Composable
fun HorizontalScrollbarFor(
    state: androidx.compose.foundation.ScrollState,
    modifier: androidx.compose.ui.Modifier,
) { }

fun verticalResizeCursor(): androidx.compose.ui.Modifier = androidx.compose.ui.Modifier

// Read once from the bundled CHANGELOG.md asset; empty if it cannot be read.
@androidx.compose.runtime.Composable
fun rememberBundledChangelog(): String {
    val app = androidx.compose.ui.platform.LocalContext.current
    return androidx.compose.runtime.remember {
        // The asset is read once per call site. A missing or unreadable file yields an empty
        // string.
        runCatching { app.assets.open("CHANGELOG.md").use { it.readBytes().decodeToString() } }
            .getOrElse { "" }
    }
}

@androidx.compose.runtime.Composable
fun rememberTextShare(): (title: String, text: String) -> Unit {
    val app = androidx.compose.ui.platform.LocalContext.current
    return androidx.compose.runtime.remember<(String, String) -> Unit>(app) {
        { title, text ->
            runCatching {
                val send = android.content.Intent(android.content.Intent.ACTION_SEND)
                    .setType("text/plain").putExtra(android.content.Intent.EXTRA_TEXT, text)
                // Starting an activity from a context that may not be an Activity needs
                // FLAG_ACTIVITY_NEW_TASK.
                app.startActivity(
                    android.content.Intent.createChooser(send, title)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }.onFailure { AppLog.w("Share", "share sheet did not open", it) }
        }
    }
}

/* Reduce Motion — the system animator-duration scale set to "Animation off"
   (scale = 0). */
@androidx.compose.runtime.Composable
fun reduceMotion(): Boolean {
    val app = androidx.compose.ui.platform.LocalContext.current
    return androidx.compose.runtime.remember(app) {
        runCatching {
            // A missing setting reads as 1, so motion stays on. The value is read once per context
            // and not re-read while composed.
            android.provider.Settings.Global.getFloat(
                app.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
            ) == 0f
        }.getOrElse { false }
    }
}

/* Sound-off — ringer at silent/vibrate, or music volume zero. */
@androidx.compose.runtime.Composable
fun rememberSoundOff(): () -> Boolean {
    val app = androidx.compose.ui.platform.LocalContext.current
    return androidx.compose.runtime.remember<() -> Boolean>(app) {
        {
            // The check is evaluated on each call, so it follows the current ringer and volume.
            // Any failure counts as sound on.
            runCatching {
                val am = app.getSystemService(android.media.AudioManager::class.java)
                am != null && (
                    am.ringerMode != android.media.AudioManager.RINGER_MODE_NORMAL ||
                        am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) == 0
                    )
            }.getOrElse { false }
        }
    }
}

/*
 * Plays a game sound through a static AudioTrack on USAGE_GAME. One serial "game-sound"
 * thread runs everything (swallowing any Throwable); the busy flag rejects a sound while
 * another is in flight, and is cleared only after a bounded playback drain and after the
 * AudioTrack is stopped and released.
 */
fun playGameSound(pcm: ShortArray, rate: Int) {
    // An empty clip returns before the flag is taken, which also keeps a zero-byte buffer from
    // being built.
    if (pcm.isEmpty()) return
    // A sound that arrives while another is in flight is dropped, not queued. The flag is taken on
    // the caller's thread so that only one task is ever submitted at a time.
    if (!gameSoundBusy.compareAndSet(false, true)) return
    gameSoundThread.execute {
        // The track is declared outside the try so the cleanup below still reaches it when writing
        // or playing throws. It stays null if the build itself failed.
        var track: android.media.AudioTrack? = null
        try {
            // In static mode the buffer must hold the whole clip at once. Each 16-bit mono sample
            // takes 2 bytes, so 4410 samples need 8820 bytes. An unusable rate makes the build
            // throw, and that sound is dropped.
            track = android.media.AudioTrack.Builder()
                .setAudioAttributes(
                    android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_GAME)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                .setAudioFormat(
                    android.media.AudioFormat.Builder()
                        .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(rate)
                        .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setTransferMode(android.media.AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(pcm.size * 2)
                .build()
            track.write(pcm, 0, pcm.size)
            track.play()
            // Hold the busy flag until playback drains (bounded) — so a tight mash serialises
            // and never stops a live track.
            val end = System.currentTimeMillis() + pcm.size * 1000L / rate + 1000L
            // The wait is capped at the clip's length plus one second of slack. For example, 22050
            // samples at 44100 Hz give 500 ms + 1000 ms, so at most 1500 ms. A head position that
            // never reaches pcm.size cannot hold the flag for longer than that.
            while (track.playbackHeadPosition < pcm.size && System.currentTimeMillis() < end) {
                Thread.sleep(20)
            }
        } catch (_: Throwable) {
            // drop the sound for this hit, no crash
        }
        // Stop and release each get their own guard, so a failing stop still lets release run.
        try { track?.stop() } catch (_: Throwable) {}
        try { track?.release() } catch (_: Throwable) {}
        // The flag is cleared last and on every path, including a failed build, so a later sound
        // is never locked out.
        gameSoundBusy.set(false)
    }
}
