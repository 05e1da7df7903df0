package com.zenmerex.app.ui.assistants

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.zenmerex.app.core.image.Pixels

/** The decoded [Pixels] as a bitmap Compose draws. */
fun Pixels.toImageBitmap(): ImageBitmap =
    Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888).asImageBitmap()
