package com.zenmerex.app.ui.video

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

/**
 * Видеокружок на Android через CameraX: превью показывается в [PreviewView], запись идёт через [VideoCapture]
 * в файл дубля.
 */
internal class CameraXRound(
    private val context: Context,
    private val owner: LifecycleOwner,
) : RoundTakes<Recording>() {

    /** Есть ли фронтальная камера — по этому решается [available]. */
    override val available: Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)

    /** Можно ли перевернуть на заднюю камеру. */
    override val canTurn: Boolean =
        available && context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)

    /** Callback-способ спросить runtime-разрешения — назначается снаружи. */
    var askPermissions: ((RecordTrouble?) -> Unit) -> Unit = { it(RecordTrouble.CameraDenied) }

    /**
     * Only camera and microphone denial get a message; null means nothing blocks recording.
     */
    override fun permissionProblem() = when (troubleNow()) {
        RecordTrouble.CameraDenied -> "Нет доступа к камере"
        RecordTrouble.MicDenied -> "Нет доступа к микрофону"
        else -> null
    }

    /**
     * Что мешает включить запись. [answered] подставляет только что полученные ответы на запрос разрешений
     * вместо текущей проверки.
     */
    fun troubleNow(answered: Map<String, Boolean> = emptyMap()): RecordTrouble? {
        // A fresh answer for a permission wins over the current check; a permission missing from
        // the map falls back to checkSelfPermission.
        fun ok(p: String) = answered[p] ?: granted(p)
        // Camera is checked before microphone, so with both denied the result is CameraDenied.
        return when {
            !ok(Manifest.permission.CAMERA) -> RecordTrouble.CameraDenied
            !ok(Manifest.permission.RECORD_AUDIO) -> RecordTrouble.MicDenied
            else -> null
        }
    }

    override fun askAccess(then: (RecordTrouble?) -> Unit) {
        // Everything already granted: the callback runs at once and no request is made.
        if (troubleNow() == null) {
            then(null)
            return
        }
        // Until replaced, the default handler reports CameraDenied without asking.
        askPermissions(then)
    }

    private fun granted(p: String) =
        ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED

    // Основной тред — сюда приходят обратные вызовы CameraX.
    private val main = ContextCompat.getMainExecutor(context)

    private var provider: ProcessCameraProvider? = null

    // Камера, к которой сейчас привязана сессия, и её сторона — зум у каждой стороны свой.
    private var bound: Camera? = null
    private var boundFront = true
    /**
     * Updates arriving after unbindZoom cleared the camera are ignored.
     */
    private val zoomWatch = Observer<ZoomState> {
        val b = bound
        // Камера сообщила свой максимум зума — ограничиваем им.
        if (b != null) zoomLimit(boundFront, it.maxZoomRatio)
    }

    private var shown: Preview? = null
    private var capture: VideoCapture<Recorder>? = null

    /** Для отложенных повторов установки зума. */
    private val later = Handler(Looper.getMainLooper())

    private fun selector(front: Boolean) =
        if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA

    override fun open(t: RoundTakes<Recording>.Take) {
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            // The take may have been closed while the provider was loading; a stale callback does
            // nothing.
            if (!opened(t)) return@addListener
            val p = runCatching { providerFuture.get() }.getOrNull() ?: return@addListener failed(t, "Камера не открылась")
            provider = p
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
            // SD с запасным вариантом ближайшего качества.
            val recorder = Recorder.Builder()
                .setQualitySelector(QualitySelector.from(Quality.SD, FallbackStrategy.higherQualityOrLowerThan(Quality.SD)))
                .setTargetVideoEncodingBitRate(1_000_000)
                .build()
            val cap = VideoCapture.withOutput(recorder)
            shown = preview
            capture = cap
            try {
                // Unbinding first leaves only this preview and capture bound to the owner.
                p.unbindAll()
                bind(p.bindToLifecycle(owner, selector(front), preview, cap), front)
            } catch (e: Exception) {
                return@addListener failed(t, "Камера занята или недоступна")
            }
            // 60_000 ms caps a take at 60 seconds; reaching it ends with
            // ERROR_DURATION_LIMIT_REACHED.
            val out = FileOutputOptions.Builder(t.file)
                .setDurationLimitMillis(60_000L)
                .build()
            // Persistent — запись переживает перепривязку камеры при перевороте.
            t.recording = cap.output
                .prepareRecording(context, out)
                .asPersistentRecording()
                .withAudioEnabled()
                .start(main) { event ->
                    when (event) {
                        is VideoRecordEvent.Status -> progress(t, event.recordingStats.recordedDurationNanos / 1_000_000L)
                        is VideoRecordEvent.Finalize -> {
                            // The limit flag is passed on so a take stopped by the cap can be told
                            // apart from a user stop.
                            val lim = event.error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED
                            // Достигнутый лимит длительности — файл годный; прочие ошибки — запись не удалась.
                            val ok = lim || !event.hasError()
                            finished(t, ok, lim)
                        }
                    }
                }
        }, main)
    }

    /**
     * Stop and abort both just stop; the outcome is reported by the Finalize event.
     */
    override fun stopRecording(t: RoundTakes<Recording>.Take) { t.recording?.stop() }
    override fun abort(t: RoundTakes<Recording>.Take) { t.recording?.stop() }

    override fun release() {
        unbindZoom()
        // Errors while unbinding on release are swallowed.
        runCatching { provider?.unbindAll() }
    }

    override fun turnTo(t: RoundTakes<Recording>.Take, front: Boolean) {
        val p = provider
        val preview = shown
        val cap = capture
        // Turning is ignored unless the session is set up and a recording is running.
        if (p == null || preview == null || cap == null || t.recording == null) return
        try {
            // The same preview and capture are rebound, so the persistent recording continues on
            // the other camera.
            p.unbindAll()
            bind(p.bindToLifecycle(owner, selector(front), preview, cap), front)
        } catch (e: Exception) {
            // A failed switch stops the recording and fails the take.
            breakOff("Камера не переключилась — запишите видеосообщение снова")
        }
    }

    /** Запоминает привязанную камеру, следит за её зумом и выставляет сохранённый зум стороны. */
    private fun bind(camera: Camera, front: Boolean) {
        // Drops the zoom observer of the previous camera before tracking the new one.
        unbindZoom()
        bound = camera
        boundFront = front
        camera.cameraInfo.zoomState.observe(owner, zoomWatch)
        zoomBound(camera, ZOOM_TRIES)
    }

    /** Зум сразу после привязки может не примениться — повторяем, пока не получится или не кончатся попытки. */
    private fun zoomBound(camera: Camera, tries: Int) {
        val c = camera.cameraControl
        // Saved zoom is clamped to the camera maximum; while that is unknown it is clamped to 1f,
        // so a saved 3f becomes 1f.
        val zoom = c.setZoomRatio(zoomOf(boundFront).coerceAtMost(camera.cameraInfo.zoomState.value?.maxZoomRatio ?: 1f))
        zoom.addListener({
            val failed = runCatching { zoom.get() }.isFailure
            // At most ZOOM_TRIES attempts in all, 150 ms apart: 5 tries means up to 4 retries and
            // 600 ms of waiting.
            if (failed && tries > 1 && bound === camera) {
                // Checked again after the delay, since the camera may have been rebound meanwhile.
                later.postDelayed({ if (bound === camera) zoomBound(camera, tries - 1) }, 150)
            }
        }, main)
    }

    private fun unbindZoom() {
        bound?.cameraInfo?.zoomState?.removeObserver(zoomWatch)
        bound = null
    }

    override fun applyZoom(t: RoundTakes<Recording>.Take, factor: Float) {
        // Zoom is applied only during a recording.
        if (t.recording == null) return
        bound?.cameraControl?.setZoomRatio(factor)
    }

    /** Обрыв по внешней причине: останавливаем запись и сообщаем об отказе. */
    private fun breakOff(why: String) {
        // Without a current take there is nothing to break off.
        val t = current ?: return
        t.recording?.stop()
        failed(t, why)
    }

    // Один PreviewView на всё время жизни объекта.
    private val view: PreviewView by lazy {
        PreviewView(context).apply {
            // FILL_CENTER fills the whole view and crops the overflow.
            scaleType = PreviewView.ScaleType.FILL_CENTER
            // TextureView рисуется как обычный вид, поэтому маска-обрезка к нему применяется.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }

    // Приложение ушло в фон — запись обрывается.
    val leaving = LifecycleEventObserver { _, e ->
        if (e == Lifecycle.Event.ON_STOP) breakOff("Видеосообщение прервалось — запишите его снова")
    }

    @Composable
    override fun Preview(modifier: Modifier, mask: Shape) {
        // Keyed on this object so the factory lambda is not recreated on recomposition.
        val attach: (Context) -> PreviewView = remember(this) {
            {
                // Вид переиспользуется: отцепляем его от прежнего родителя, иначе AndroidView не сможет его добавить.
                (view.parent as? ViewGroup)?.removeView(view)
                view
            }
        }
        AndroidView(factory = attach, modifier = modifier.clip(mask))
    }

    private companion object {
        /**
         * Counts the first attempt too.
         */
        const val ZOOM_TRIES = 5
    }
}
