package com.zenmerex.app.core.voice

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.service.voice.VoiceInteractionService
import android.service.voice.VoiceInteractionSession
import android.util.DisplayMetrics
import android.view.Display
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.phone.ZenmeRexVoiceService
import com.zenmerex.app.ui.chat.WholeScreen
import com.zenmerex.app.ui.chat.WholeShot
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The whole screen for the talk: a screen recording onto a virtual display, asked from the
 * person once, held until the talk stops it or the system takes it back. Frames are taken
 * on demand; when the phone gives the assistant's own screenshot, that is used instead.
 */
object PhoneScreen : WholeScreen {

    private const val TAG = "TalkScreen"

    /** Note for a frame that came all black. */
    const val HID_ALL =
        "кадр чёрный: похоже, телефон закрыл этот экран от записи"

    /** Note for a frame whose top (the status bar) came black. */
    const val HID_STATUS_BAR =
        "верх кадра чёрный: похоже, телефон прячет из записи строку состояния, " +
            "а на рабочем столе — и значки (одни обои — возможно, рабочий стол)"

    /** Added to a note when there is no assistant service running. */
    const val HINT_ASSISTANT = "; полностью видно, если ZenmeRex — цифровой помощник телефона"

    /** Added to a note when the assistant was there but got no screenshot from the phone. */
    const val HINT_REFUSED =
        "; снимок помощника телефон не дал («Использовать снимок экрана» в настройках помощника)"

    /** The session argument's key that carries the id of the awaited assistant picture. */
    const val ASSIST_SHOT = "com.zenmerex.app.talk.screen"

    /** How long the assistant's own picture is awaited. */
    const val ASSIST_MS = 2500L

    /** The pause before a frame is taken. */
    private const val FACE_AWAY_MS = 120L

    /** How long a frame of the recording is awaited. */
    private const val FRAME_MS = 2500L

    @Volatile
    private var app: Context? = null

    @Volatile
    private var asking = false

    private val lock = Any()

    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var size: Triple<Int, Int, Int>? = null

    /** One frame at a time. */
    private val takes = Mutex()

    /** Recording callbacks and frames are handled on a thread of their own. */
    private val thread by lazy { HandlerThread("talk-screen").apply { start() } }
    private val handler by lazy { Handler(thread.looper) }

    /**
     * The assistant picture being awaited, under its own id: a late picture for an ask
     * that is over does not go to the next one.
     */
    @Volatile
    private var assistWait: Pair<String, CompletableDeferred<Bitmap?>>? = null

    private val _shown = MutableStateFlow(false)
    override val shown: StateFlow<Boolean> = _shown

    /** Whether a frame is being taken right now. */
    private val _taking = MutableStateFlow(false)
    override val taking: StateFlow<Boolean> = _taking

    /** The recording was stopped from outside. */
    private val stopped = object : MediaProjection.Callback() {
        override fun onStop() {
            // The system has already stopped the projection, so only the display and callback are
            // let go.
            release(stopProjection = false)
        }
    }

    fun init(context: Context) {
        app = context.applicationContext
    }

    /**
     * Asks the person to let the whole screen be recorded. Nothing waits for the answer;
     * it comes back through [answered].
     */
    override fun ask() {
        val context = app ?: return
        // One question at a time, and none while the screen is already seen.
        if (_shown.value || asking) return
        asking = true
        try {
            context.startActivity(
                Intent(context, ScreenAskActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION),
            )
        } catch (e: Throwable) {
            // Reset so a later ask() can try again, since no answer will come.
            asking = false
            AppLog.w(TAG, "the screen recording's question", e)
        }
    }

    /** The person's answer, from the activity that asked. */
    fun answered(code: Int, data: Intent?) {
        // Any answer, refused or given, allows the next question.
        asking = false
        if (code != Activity.RESULT_OK || data == null) {
            AppLog.i(TAG, "the person did not let the screen be seen")
            return
        }
        // The recording is handed to the running talk; without one it is not started.
        val service = TalkService.running
        // The talk may have ended while the dialog was open. The permission is then dropped, not
        // recorded.
        if (service == null || !service.share(code, data)) {
            AppLog.i(TAG, "the talk is over or not held: the screen is not recorded")
        }
    }

    /**
     * Starts the recording with what the person's dialog gave; false if it did not start.
     */
    fun begin(context: Context, code: Int, data: Intent): Boolean {
        // A new recording takes the old one's place.
        release(stopProjection = true)
        var started: MediaProjection? = null
        return try {
            val mgr = context.getSystemService(MediaProjectionManager::class.java)
            // release() has already run, so there is nothing to undo.
            val proj = mgr.getMediaProjection(code, data) ?: return false
            started = proj
            proj.registerCallback(stopped, handler)
            val (w, h, dpi) = measure(context, 1440)
            // No surface yet: frames are taken on demand.
            val vd = proj.createVirtualDisplay(
                "ZenmeRex talk screen", w, h, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                null, null, handler,
            ) ?: throw IllegalStateException("no display for the recording")
            synchronized(lock) {
                projection = proj
                display = vd
                size = Triple(w, h, dpi)
            }
            _shown.value = true
            AppLog.i(TAG, "the assistant sees the whole screen")
            true
        } catch (e: Throwable) {
            AppLog.w(TAG, "the screen's recording did not begin", e)
            // The failed projection is not in the fields yet, so release() below cannot reach it.
            // It is undone here.
            started?.let { proj ->
                runCatching { proj.unregisterCallback(stopped) }
                runCatching { proj.stop() }
            }
            release(stopProjection = true)
            false
        }
    }

    override fun stop() {
        // Cleared so a question still pending from a stopped talk does not block the next ask().
        asking = false
        release(stopProjection = true)
    }

    private fun release(stopProjection: Boolean) {
        // The fields are taken and cleared in one step, so two concurrent releases never release
        // the same display or projection twice. The second one sees nulls.
        val (proj, vd) = synchronized(lock) {
            val p = projection to display
            projection = null
            display = null
            size = null
            p
        }
        // Whoever awaits the assistant's picture stops waiting.
        assistWait?.second?.complete(null)
        runCatching { vd?.release() }
        runCatching { proj?.unregisterCallback(stopped) }
        // When the system stopped the recording itself, it is not stopped again.
        if (stopProjection) runCatching { proj?.stop() }
        if (_shown.value) AppLog.i(TAG, "the whole screen is not seen any more")
        _shown.value = false
    }

    /**
     * One picture of the whole screen, or null when there is no recording, it changed
     * meanwhile, or no picture came.
     */
    override suspend fun take(maxSide: Int): WholeShot? = takes.withLock {
        // Without init() there is no context, and no picture is taken.
        val context = app ?: return null
        val vd = synchronized(lock) { display } ?: return null
        _taking.value = true
        try {
            delay(FACE_AWAY_MS)
            // The recording can be stopped or replaced during any suspension. Each check after one
            // ensures the picture still belongs to the recording that was current when take()
            // began.
            if (!stillShowing(vd)) return null
            val assistant = ZenmeRexVoiceService.current
            // The assistant's own picture is used whenever the phone gives it;
            // otherwise the recording's frame.
            if (assistant != null) {
                assistShot(assistant, maxSide)?.let { jpeg ->
                    return if (stillShowing(vd)) WholeShot(jpeg) else null
                }
            }
            val (jpeg, hid) = frame(context, vd, maxSide) ?: return null
            if (!stillShowing(vd)) return null
            // With no assistant service, the note points to making ZenmeRex the assistant. With
            // one that gave nothing, it points to the screenshot setting.
            val hint = if (assistant == null) HINT_ASSISTANT else HINT_REFUSED
            val note = when (hid) {
                Hidden.All -> HID_ALL + hint
                Hidden.StatusBar -> HID_STATUS_BAR + hint
                Hidden.None -> null
            }
            WholeShot(jpeg, note)
        } catch (e: Exception) {
            // Cancellation must reach the caller instead of being logged as a failed picture.
            if (e is CancellationException) throw e
            AppLog.w(TAG, "the screen's picture", e)
            null
        } finally {
            _taking.value = false
        }
    }

    /** Whether this virtual display is still the current one. */
    private fun stillShowing(vd: VirtualDisplay): Boolean =
        synchronized(lock) { display === vd }

    /**
     * The assistant's own screenshot of the phone as a JPEG — null when it could not be
     * asked for or did not come in time.
     */
    private suspend fun assistShot(
        assistant: VoiceInteractionService,
        maxSide: Int,
    ): ByteArray? {
        val id = UUID.randomUUID().toString()
        val wait = CompletableDeferred<Bitmap?>()
        // A newer ask replaces the older wait. The older ask's picture is then ignored by id, and
        // its await runs into its own timeout.
        assistWait = id to wait
        try {
            try {
                // Asks for the assist data together with the screenshot.
                assistant.showSession(
                    Bundle().apply { putString(ASSIST_SHOT, id) },
                    VoiceInteractionSession.SHOW_WITH_ASSIST or
                        VoiceInteractionSession.SHOW_WITH_SCREENSHOT,
                )
            } catch (e: Throwable) {
                AppLog.w(TAG, "the assistant's picture was not asked for", e)
                return null
            }
            val shot = withTimeoutOrNull(ASSIST_MS) { wait.await() }
            return if (shot == null) {
                AppLog.i(TAG, "the phone gave the assistant no picture: the recording's frame")
                null
            } else {
                withContext(Dispatchers.Default) { jpeg(shot, maxSide) }
            }
        } finally {
            // Cleared only when still this ask's own wait; a newer ask may have put its own there
            // meanwhile.
            if (assistWait?.first == id) assistWait = null
        }
    }

    /** The assistant session's picture for the ask with this id; others are ignored. */
    fun assisted(id: String, shot: Bitmap?) {
        val wait = assistWait ?: return
        // A picture for an id other than the current one is dropped. A repeated complete on the
        // same deferred has no effect.
        if (wait.first == id) wait.second.complete(shot)
    }

    /**
     * Takes one frame of the recording and tells what the phone left out of it;
     * null when the display changed or no frame came.
     */
    private suspend fun frame(
        context: Context,
        vd: VirtualDisplay,
        maxSide: Int,
    ): Pair<ByteArray, Hidden>? {
        val (w, h, dpi) = measure(context, maxSide)
        // RGBA frames; the rows come with the surface's stride.
        val reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2)
        val got = CompletableDeferred<Image?>()
        // Frames arrive on the handler thread. The first completes got, and any later one is
        // closed at once so the reader's two buffers do not run out.
        reader.setOnImageAvailableListener({ r ->
            val image = runCatching { r.acquireLatestImage() }.getOrNull()
            // One frame is needed: the rest are closed as they come.
            if (image != null && !got.complete(image)) image.close()
        }, handler)
        return try {
            // The display is checked, resized and given the surface under the lock, so a
            // concurrent release cannot hand it back in between.
            synchronized(lock) {
                // The recording was replaced or released after take() read it, so it is not
                // touched.
                if (display !== vd) return null
                // Resized only when the asked size differs from the display's current one, and
                // size is kept in step for the next comparison.
                if (size != Triple(w, h, dpi)) {
                    vd.resize(w, h, dpi)
                    size = Triple(w, h, dpi)
                }
                vd.surface = reader.surface
            }
            val image = withTimeoutOrNull(FRAME_MS) { got.await() }
            // One frame is enough: the display stops drawing into the reader at once.
            runCatching { vd.surface = null }
            if (image == null) {
                AppLog.w(TAG, "no frame of the screen came")
                return null
            }
            try {
                val plane = image.planes[0]
                val strip = statusBar(context)
                // The status bar's height in rows of the frame.
                val barRows = strip * image.height / realHeight(context).coerceAtLeast(1)
                val hidden = hidden(plane.buffer, image.width, image.height, plane.pixelStride, plane.rowStride, barRows)
                if (hidden != Hidden.None) {
                    AppLog.i(TAG, "the phone left out of the recording: $hidden")
                }
                // hidden() reads by absolute index and leaves the position alone. The rewind puts
                // the position back at 0 for copyPixelsFromBuffer, which reads from the current
                // position.
                plane.buffer.rewind()
                jpeg(image) to hidden
            } finally {
                image.close()
            }
        } finally {
            // The virtual display stays for the next frame: it must not draw into a closed reader.
            runCatching { vd.surface = null }
            // The listener is cleared before close so no callback reaches a closed reader.
            reader.setOnImageAvailableListener(null, null)
            reader.close()
        }
    }

    /** What the phone left out of a frame: nothing, the status bar, or all of it. */
    enum class Hidden { None, StatusBar, All }

    /**
     * Whether the whole frame is black, or else its top: four fifths of the status bar's
     * height in rows (`top`), checked only when that is at least 4 rows.
     */
    internal fun hidden(
        pixels: ByteBuffer,
        width: Int,
        height: Int,
        pixelStride: Int,
        rowStride: Int,
        top: Int,
    ): Hidden {
        // A frame with no pixels counts as nothing hidden, not as black.
        if (width <= 0 || height <= 0) return Hidden.None
        if (isBlack(pixels, width, pixelStride, rowStride, 0, height)) return Hidden.All
        if (top < 4) return Hidden.None
        // Only the top four fifths of the bar are tested, for example 29 rows give 23. Bars under
        // 4 rows are not tested at all.
        val check = top * 4 / 5
        // Capped at the frame's height so a bar taller than the frame cannot index past the
        // buffer.
        return if (isBlack(pixels, width, pixelStride, rowStride, 0, check.coerceAtMost(height)))
            Hidden.StatusBar else Hidden.None
    }

    /**
     * Whether the rows [from, until) are black: every 4th pixel of every 4th row is checked,
     * and at least 99.5% of them must have all three colour bytes at most 2.
     */
    private fun isBlack(
        data: ByteBuffer,
        width: Int,
        pixelStride: Int,
        rowStride: Int,
        from: Int,
        until: Int,
    ): Boolean {
        val step = 4
        var seen = 0
        var black = 0
        var y = from
        while (y < until) {
            var x = 0
            while (x < width) {
                // Absolute byte offset of the pixel. Bytes i, i+1 and i+2 are R, G and B of
                // RGBA_8888, and alpha is not looked at.
                val i = y * rowStride + x * pixelStride
                seen++
                if (data.get(i).toInt() and 0xff <= 2 &&
                    data.get(i + 1).toInt() and 0xff <= 2 &&
                    data.get(i + 2).toInt() and 0xff <= 2
                ) black++
                x += step
            }
            y += step
        }
        // This is 99.5% in integer form: 1000 sampled pixels need at least 995 black ones. An
        // empty range (seen == 0) is never called black.
        return seen > 0 && black * 1000 >= seen * 995
    }

    /** The status bar's height on this phone in pixels, 0 when unknown. */
    private fun statusBar(context: Context): Int {
        return try {
            val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (id > 0) context.resources.getDimensionPixelSize(id) else 0
        } catch (_: Throwable) {
            0
        }
    }

    /** The real height of the default display. */
    private fun realHeight(context: Context): Int {
        val metrics = DisplayMetrics()
        val dm = context.getSystemService(DisplayManager::class.java)
        dm.getDisplay(Display.DEFAULT_DISPLAY)
            .getRealMetrics(metrics)
        return metrics.heightPixels
    }

    /** The virtual display's size and density: the real screen, the longer side at most `maxSide`. */
    private fun measure(context: Context, maxSide: Int): Triple<Int, Int, Int> {
        val metrics = DisplayMetrics()
        val dm = context.getSystemService(DisplayManager::class.java)
        dm.getDisplay(Display.DEFAULT_DISPLAY)
            .getRealMetrics(metrics)
        val dim = maxOf(metrics.widthPixels, metrics.heightPixels).coerceAtLeast(1)
        // Capped at 1 so the screen is only ever shrunk. For example, 1440x3120 at 560 dpi with
        // maxSide 1440 gives scale 0.4615, so 665x1440 at 258 dpi.
        val scale = (maxSide.toFloat() / dim).coerceAtMost(1f)
        return Triple(
            (metrics.widthPixels * scale).roundToInt().coerceAtLeast(1),
            (metrics.heightPixels * scale).roundToInt().coerceAtLeast(1),
            (metrics.densityDpi * scale).roundToInt().coerceAtLeast(1),
        )
    }

    /** The frame as a JPEG of quality 80. */
    internal fun jpeg(image: Image): ByteArray = with(image.planes[0]) {
        jpeg(buffer, image.width, image.height, pixelStride, rowStride)
    }

    /**
     * The assistant's picture as a JPEG of quality 80, the longer side at most `maxSide`.
     */
    internal fun jpeg(picture: Bitmap, maxSide: Int): ByteArray {
        // A hardware bitmap is copied into a readable one first.
        val readable = if (picture.config == Bitmap.Config.HARDWARE) {
            picture.copy(Bitmap.Config.ARGB_8888, false)
        } else {
            picture
        }
        val dim = maxOf(readable.width, readable.height).coerceAtLeast(1)
        val scale = (maxSide.toFloat() / dim).coerceAtMost(1f)
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                readable,
                (readable.width * scale).roundToInt().coerceAtLeast(1),
                (readable.height * scale).roundToInt().coerceAtLeast(1),
                true,
            )
        } else {
            readable
        }
        return try {
            ByteArrayOutputStream().also { out ->
                scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
            }.toByteArray()
        } finally {
            // Only bitmaps made here are recycled, and the caller's picture is left as it was.
            if (scaled !== readable) scaled.recycle()
            if (readable !== picture) readable.recycle()
        }
    }

    /** The plane's rows, padding included, onto a bitmap that is then cut to the width. */
    internal fun jpeg(
        pixels: ByteBuffer,
        width: Int,
        height: Int,
        pixelStride: Int,
        rowStride: Int,
    ): ByteArray {
        // One bitmap pixel per rowStride / pixelStride, so each buffer row, padding included,
        // fills exactly one bitmap row. For example, rowStride 2688 with pixelStride 4 gives 672
        // pixels for a 665-pixel frame.
        val padded = Bitmap.createBitmap(
            rowStride / pixelStride, height, Bitmap.Config.ARGB_8888,
        )
        padded.copyPixelsFromBuffer(pixels)
        // The padding columns on the right are cut off only when there are any.
        val shot = if (padded.width != width) {
            Bitmap.createBitmap(padded, 0, 0, width, height)
        } else {
            padded
        }
        return try {
            ByteArrayOutputStream().also { out ->
                shot.compress(Bitmap.CompressFormat.JPEG, 80, out)
            }.toByteArray()
        } finally {
            // The cropped bitmap is a separate bitmap only when cropping happened, and padded is
            // always made here.
            if (shot !== padded) shot.recycle()
            padded.recycle()
        }
    }
}
