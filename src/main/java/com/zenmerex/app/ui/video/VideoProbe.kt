package com.zenmerex.app.ui.video

import androidx.compose.ui.graphics.ImageBitmap

/** Что известно о видео до плеера: длительность, размер кадра и обложка. */
class VideoProbe(
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val cover: ImageBitmap?,
)
