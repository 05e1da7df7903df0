package com.zenmerex.app.ui.video

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/**
 * Reads [file]'s duration, frame size as shown (rotation applied) and its first frame, scaled so
 * its longer side is at most [coverSide]. Null when the file can't be read as a video.
 */
fun probeVideo(file: File, coverSide: Int = 480): VideoProbe? {
    val r = MediaMetadataRetriever()
    return try {
        r.setDataSource(file.path)
        fun num(key: Int) = r.extractMetadata(key)?.toLongOrNull() ?: 0L
        val w = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
        val h = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
        val turned = num(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) % 180 != 0L
        val cover = r.getFrameAtTime(0)?.let { frame ->
            val scale = coverSide.toFloat() / maxOf(frame.width, frame.height)
            if (scale >= 1f) frame else Bitmap.createScaledBitmap(
                frame,
                (frame.width * scale).toInt().coerceAtLeast(1),
                (frame.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        }
        VideoProbe(
            num(MediaMetadataRetriever.METADATA_KEY_DURATION),
            if (turned) h else w,
            if (turned) w else h,
            cover?.asImageBitmap(),
        )
    } catch (e: Exception) {
        null
    } finally {
        r.release()
    }
}
