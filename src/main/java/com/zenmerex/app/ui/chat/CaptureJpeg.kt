package com.zenmerex.app.ui.chat

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import com.zenmerex.app.ui.common.ScreenCapture
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What [host] shows of the app, as a JPEG of [quality] (0–100); null when nothing is drawn. */
suspend fun ScreenCapture.captureJpeg(quality: Int, host: Any? = null): ByteArray? {
    val image = take(host) ?: return null
    return withContext(Dispatchers.Default) {
        ByteArrayOutputStream().also { image.asAndroidBitmap().compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
    }
}
