package com.zenmerex.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.delay

/**
 * Возвращает [ImageBitmap] текущего кадра [gif], переключая кадры по задержкам из `delaysMs`
 * (100 мс, если задержки для кадра нет). Для `null` возвращает `null`; однокадровый GIF не анимируется.
 */
@Composable
fun rememberGifFrame(gif: GifPictures?): ImageBitmap? {
    // This is keyed on gif, so a new picture restarts from frame 0.
    var frameIndex by remember(gif) { mutableIntStateOf(0) }
    LaunchedEffect(gif) {
        val p = gif ?: return@LaunchedEffect
        if (p.frames.size < 2) return@LaunchedEffect // статичный GIF: без таймера
        while (true) {
            // The delay belongs to the frame now shown. For example, delays [50] over 3 frames
            // give 50, 100 and 100 ms.
            delay(p.delaysMs.getOrElse(frameIndex) { 100 }.toLong())
            frameIndex = (frameIndex + 1) % p.frames.size
        }
    }
    return gif?.frames?.getOrNull(frameIndex)
}
