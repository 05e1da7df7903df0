/*
 * Decodes a picture file into an image bitmap through the shared decoder.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.ui.graphics.ImageBitmap

import com.zenmerex.app.ui.files.decodeImage

import java.io.File

internal suspend fun decodePicture(file: File): ImageBitmap? = decodeImage(file, 1600)
