package com.zenmerex.app.ui.video

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import com.zenmerex.app.core.AppLog
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Re-encodes [src] into [out] as H.264/AAC, using the bitrate and short side of
 * [quality], with Media3 Transformer on the main thread.
 *
 * Returns [Compressed.NotHere] when there is no context, [Compressed.Made] once the
 * export completes and [Compressed.Failed] when it reports an error.
 */
suspend fun compressVideo(
    src: File,
    out: File,
    quality: VideoQuality,
    progress: (Float) -> Unit,
): Compressed {
    // Transformer is built, started, polled and cancelled from this one thread, so every call on
    // it below stays on Main.
    return withContext(Dispatchers.Main) {
        // With no context, this returns before any encoder is built and the progress callback is
        // never called.
        val context = AndroidVideo.context ?: return@withContext Compressed.NotHere

        val transformer = Transformer.Builder(context)
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .setEncoderFactory(
                DefaultEncoderFactory.Builder(context)
                    .setRequestedVideoEncoderSettings(
                        VideoEncoderSettings.Builder().setBitrate(quality.bitrate).build(),
                    )
                    // If the phone cannot hit the exact settings, take the nearest real
                    // encoder it has rather than fail the whole thing.
                    .setEnableFallback(true)
                    .build(),
            )
            .build()

        // Scale to the short side that fits the quality.
        val edited = EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(src)))
            .setEffects(
                Effects(
                    /* audioProcessors = */ emptyList(),
                    listOf(Presentation.createForShortSide(quality.shortSide)),
                ),
            )
            .build()

        coroutineScope {
            // Poll the transformer's progress every 500 ms while the export runs.
            val poll = launch {
                val holder = ProgressHolder()
                while (true) {
                    // While progress is unavailable, nothing is reported and the last value
                    // stands. holder.progress runs 0 to 100, so 37 becomes 0.37f.
                    if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                        progress(holder.progress / 100f)
                    }
                    delay(500)
                }
            }
            try {
                suspendCancellableCoroutine { cont ->
                    transformer.addListener(
                        object : Transformer.Listener {
                            override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                                // The isActive check drops a result that arrives after
                                // cancellation, so the continuation is never resumed twice.
                                if (cont.isActive) cont.resume(Compressed.Made)
                            }

                            override fun onError(
                                composition: Composition,
                                exportResult: ExportResult,
                                exportException: ExportException,
                            ) {
                                // Errors are logged and returned as Failed, not thrown.
                                AppLog.w("Video", "could not make the video smaller", exportException)
                                if (cont.isActive) cont.resume(Compressed.Failed)
                            }
                        },
                    )
                    // This is registered before start, so cancelling the caller's coroutine always
                    // cancels the export.
                    cont.invokeOnCancellation { transformer.cancel() }
                    transformer.start(edited, out.path)
                }
            } finally {
                // The poll loop never ends on its own, and coroutineScope waits for its children.
                // Without this cancel, the function would never return.
                poll.cancel()
            }
        }
    }
}
