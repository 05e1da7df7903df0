package com.zenmerex.app.ui.common

import androidx.compose.ui.graphics.ImageBitmap

/** Загружает изображение через [load]. */
suspend fun avatarCropSheetLoad(
    load: suspend () -> ImageBitmap,
): ImageBitmap = load()
