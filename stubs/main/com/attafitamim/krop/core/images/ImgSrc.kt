// Stand-in for krop (com.attafitamim.krop, not served here for Android): the members the app's avatar crop calls.
package com.attafitamim.krop.core.images

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize

/** An image to crop: its size in pixels and its pixels. */
interface ImgSrc {
    val size: IntSize
    suspend fun open(): ImageBitmap
}

/** An image already in memory. */
class ImageBitmapSrc(private val data: ImageBitmap) : ImgSrc {
    override val size = IntSize(data.width, data.height)
    override suspend fun open() = data
}
