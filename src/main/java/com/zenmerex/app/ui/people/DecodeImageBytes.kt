package com.zenmerex.app.ui.people

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Decodes an encoded picture (JPEG, PNG, WebP, GIF's first frame) so that its longer side is at
 * most [maxSide]: sampled down by powers of two while decoding, then scaled to fit. Null when the
 * bytes are no picture.
 */
fun decodeImageBytes(bytes: ByteArray, maxSide: Int): ImageBitmap? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    while (bounds.outWidth / (sample * 2) >= maxSide || bounds.outHeight / (sample * 2) >= maxSide) sample *= 2
    val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: return null
    val side = maxOf(decoded.width, decoded.height)
    val fitted = if (side <= maxSide) decoded else Bitmap.createScaledBitmap(
        decoded,
        (decoded.width.toLong() * maxSide / side).toInt().coerceAtLeast(1),
        (decoded.height.toLong() * maxSide / side).toInt().coerceAtLeast(1),
        true,
    ).also { if (it !== decoded) decoded.recycle() }
    fitted.asImageBitmap()
}.getOrNull()
