/*
 * Routes Compose's blocking and suspending typeface loads to MemoryFont.load; any other
 * AndroidFont subclass passed here fails the cast.
 */
package com.hrm.latex.renderer.font

import android.content.Context
import android.graphics.Typeface
import androidx.compose.ui.text.font.AndroidFont

internal object MemoryFontLoader : AndroidFont.TypefaceLoader {
    override fun loadBlocking(context: Context, font: AndroidFont): Typeface =
        (font as MemoryFont).load(context)

    override suspend fun awaitLoad(context: Context, font: AndroidFont): Typeface =
        loadBlocking(context, font)
}
