package com.zenmerex.app.ui.files

import androidx.compose.ui.graphics.ImageBitmap

import java.io.File

/** Decodes [file] into a preview bitmap bounded by [edge]. */
private suspend fun decodeThumb(file: File, edge: Int): ImageBitmap? = decodeImage(file, edge)
