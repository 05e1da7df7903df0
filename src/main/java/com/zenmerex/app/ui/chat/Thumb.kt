/*
 * Shows an image file as a rounded thumbnail. The bitmap comes from decodeImage(file, 512) on the
 * IO dispatcher and is held in state keyed by the file path. The fallback is drawn while decoding
 * is pending, and also if decoding returns null.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.files.decodeImage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun LocalThumb(
    file: File,

    /** При whole — высота превью с сохранением пропорций, иначе сторона квадрата с обрезкой. */
    size: Dp,
    whole: Boolean = false,
    fallback: @Composable () -> Unit,
) {
    // Keyed by path so that switching to another file resets the state to null and shows the
    // fallback, not the previous file's image.
    val ready = remember(file.path) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(file.path) {
        // The effect restarts when the path changes, so a stale decode is cancelled instead of
        // overwriting the newer result.
        ready.value = withContext(Dispatchers.IO) { decodeImage(file, 512) }
    }
    val image = ready.value
    // With whole, the width follows height times width/height, so 400x200 at 100dp is 200dp wide;
    // coerceAtLeast(1) avoids dividing by zero. Otherwise the image fills a cropped square of side
    // size.
    if (image == null) fallback()
    else if (whole) Image(
        bitmap = image, contentDescription = null,
        modifier = Modifier.height(size).aspectRatio(image.width.toFloat() / image.height.coerceAtLeast(1)).clip(RoundedCornerShape(10.dp)),
        contentScale = ContentScale.Fit,
    )
    else Image(image, contentDescription = null, modifier = Modifier.size(size).clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.Crop)
}
