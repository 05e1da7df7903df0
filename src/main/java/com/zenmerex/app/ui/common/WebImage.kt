package com.zenmerex.app.ui.common

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale

import com.zenmerex.app.core.net.Http
import com.zenmerex.app.ui.people.decodeImageBytes

private const val WEB_MAX_BYTES = 15 * 1024 * 1024

/**
 * Downloads and decodes a picture, cached by side and URL. Null when the download fails,
 * exceeds [WEB_MAX_BYTES] or doesn't decode.
 */
internal suspend fun loadWebPicture(url: String, maxSide: Int, headers: Map<String, String> = emptyMap()): ImageBitmap? {
    // The side is part of the key, so one URL loaded at two sizes is cached as two separate
    // pictures.
    val key = "$maxSide|$url"
    WebPictures.get(key)?.let { return it }
    // Any exception from download or decode gives null; failures are never cached, so a later call
    // retries.
    val bmp = runCatching {
        val bytes = Http.getBytes(url, null, headers)
        // The size limit is checked only after the whole body has been read.
        if (bytes.size > WEB_MAX_BYTES) null else decodeImageBytes(bytes, maxSide)
    }.getOrNull()
    if (bmp != null) WebPictures.set(key, bmp)
    return bmp
}

/**
 * Remote image; shows [placeholder] until the picture has loaded, and keeps showing it when
 * loading fails.
 */
@Composable
fun WebImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    maxSide: Int = 720,
    headers: Map<String, String> = emptyMap(),
    contentScale: ContentScale = ContentScale.Crop,
    placeholder: @Composable () -> Unit,
) {
    // Keyed on url, so a new URL starts from null and shows the placeholder instead of the
    // previous picture.
    val bmp = remember(url) { mutableStateOf<ImageBitmap?>(null) }
    // Only url restarts the load; changing maxSide or headers alone does not reload.
    LaunchedEffect(url) {
        bmp.value = if (url == null) null else loadWebPicture(url, maxSide, headers)
    }
    val b = bmp.value
    if (b != null) {
        Image(
            bitmap = b,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
        )
    } else placeholder()
}
