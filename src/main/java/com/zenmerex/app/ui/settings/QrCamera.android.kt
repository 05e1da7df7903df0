/*
 * Binds the back camera to the composition's lifecycle owner with a preview and a frame analyser,
 * and reads QR codes from each frame's luminance plane. Setup runs when the provider future
 * completes on the main thread; frames are decoded on one worker thread, and each new text is
 * posted back to the main thread. Leaving composition or changing owner unbinds the camera and
 * stops the worker.
 */
package com.zenmerex.app.ui.settings

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors

/**
 * The back camera's picture with QR reading: each frame's luminance goes to ZXing, and a read
 * text goes to [onText] (once per distinct text). The caller holds the camera permission.
 */
@Composable
fun QrCamera(onText: (String) -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The running analyser calls the newest onText through this, without rebinding the camera.
    val latest = rememberUpdatedState(onText)
    val view = remember { PreviewView(context) }
    // One thread takes frames in order, so last is only written there.
    val worker = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(owner) {
        val future = ProcessCameraProvider.getInstance(context)
        // last starts fresh whenever the effect restarts, so a code can be reported again after an
        // owner change.
        var last: String? = null
        var disposed = false
        future.addListener({
            // The provider can arrive after dispose; binding then would turn the camera on for a
            // gone view.
            if (disposed) return@addListener
            val provider = future.get()
            val preview = Preview.Builder().build().also { it.surfaceProvider = view.surfaceProvider }
            // Frames arriving while one is still decoding are dropped, keeping only the newest.
            val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
            analysis.setAnalyzer(worker) { image ->
                val text = image.use { qrText(it) }
                // Null frames don't reset last, so A, nothing, A reports A once, while A, B, A
                // reports A twice.
                if (text != null && text != last) {
                    last = text
                    ContextCompat.getMainExecutor(context).execute { latest.value(text) }
                }
            }
            // Earlier use cases are cleared before binding these two.
            provider.unbindAll()
            provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        }, ContextCompat.getMainExecutor(context))
        onDispose {
            disposed = true
            // If the future isn't done yet, the disposed flag stops the listener from binding
            // later.
            if (future.isDone) future.get().unbindAll()
            // shutdown lets a frame already decoding finish but accepts no new work.
            worker.shutdown()
        }
    }
    AndroidView({ view }, Modifier.fillMaxSize())
}

/** The QR text in [image]'s luminance plane, or null. */
private fun qrText(image: ImageProxy): String? {
    val plane = image.planes[0]
    val buffer = plane.buffer
    // Copies the whole Y plane; rows may be padded past the width, so rowStride is passed as the
    // data width.
    val data = ByteArray(buffer.remaining()).also(buffer::get)
    val source = PlanarYUVLuminanceSource(data, plane.rowStride, image.height, 0, 0, image.width, image.height, false)
    // A frame with no readable code makes decode throw, and runCatching turns that into null.
    return runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text }.getOrNull()
}
