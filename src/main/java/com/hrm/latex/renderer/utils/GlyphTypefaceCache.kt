/*
 * Turns raw font bytes into a Typeface and caches it per array instance. get builds through create
 * on a miss and stores failures as null; on Android Q and later the bytes load from a direct
 * buffer, earlier through a temporary file.
 */
package com.hrm.latex.renderer.utils

import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.os.Build
import java.io.File
import java.nio.ByteBuffer
import java.util.WeakHashMap

internal object GlyphTypefaceCache {
    /**
     * Keys compare by array identity, not content, and an entry can be dropped once its array is
     * no longer strongly referenced elsewhere.
     */
    private val typefaces = WeakHashMap<ByteArray, Typeface?>()

    @Synchronized
    fun get(bytes: ByteArray): Typeface? {
        // containsKey is used instead of a null check so that a cached null from a failed load is
        // returned without retrying.
        if (typefaces.containsKey(bytes)) {
            return typefaces[bytes]
        }

        val created = try {
            create(bytes)
        } catch (e: Exception) {
            null
        }
        typefaces[bytes] = created
        return created
    }

    private fun create(bytes: ByteArray): Typeface? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The rewind after put moves the position back to the start so the font builder reads
            // the whole font.
            val buffer = ByteBuffer.allocateDirect(bytes.size)
                .put(bytes)
                .also { it.rewind() }
            val font = Font.Builder(buffer).build()
            val family = FontFamily.Builder(font).build()
            Typeface.CustomFallbackBuilder(family).build()
        } else {
            // Older platforms can only load font data from a file, so go through a temporary one.
            val file = File.createTempFile("glyph_font_", ".ttf")
            try {
                file.writeBytes(bytes)
                Typeface.createFromFile(file)
            } finally {
                file.delete()
            }
        }
    }
}
