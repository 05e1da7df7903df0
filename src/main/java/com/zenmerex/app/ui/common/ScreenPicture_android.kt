/*
 * Returns a bitmap whose pixels can be read: hardware-backed bitmaps are copied to an immutable
 * ARGB_8888 bitmap, and any other bitmap is returned as is.
 */
package com.zenmerex.app.ui.common

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap

// ハードウェアビットマップはピクセルを読めないので ARGB_8888 にコピーする
internal fun ImageBitmap.drawable(): ImageBitmap {
    val nbmp = asAndroidBitmap()
    return if (nbmp.config == android.graphics.Bitmap.Config.HARDWARE) {
        nbmp.copy(android.graphics.Bitmap.Config.ARGB_8888, false).asImageBitmap()
    } else this
}
