package com.zenmerex.app.ui.files

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

/**
 * 用户放大查看时按放大态上限解码的高清 bitmap。
 */
internal fun decodeZoomedImage(f: File): ImageBitmap? =
    decodeImage(f, zoomedImageMaxSide)
