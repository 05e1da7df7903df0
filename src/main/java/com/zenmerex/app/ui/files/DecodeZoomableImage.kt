package com.zenmerex.app.ui.files

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

/**
 * 按给定最长边解码可缩放图。
 */
fun decodeZoomableImage(f: File, reqMaxSide: Int): ImageBitmap? =
    decodeImage(f, reqMaxSide)
