package com.zenmerex.app.ui.achievements

import androidx.compose.ui.graphics.ImageBitmap

import com.zenmerex.app.ui.people.encodeJpeg

/** Encodes the shared picture as JPEG at quality 92. */
fun encodeSharePicture(image: ImageBitmap): ByteArray = checkNotNull(encodeJpeg(image, 92))
