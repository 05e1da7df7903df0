/*
 * Exposes font bytes already held in memory as a Compose AndroidFont with blocking loading, whose
 * typeface is produced through MemoryFontLoader calling load. The first load turns the bytes into
 * a Typeface carrying the declared weight and italic flag and caches it for later calls.
 */
package com.hrm.latex.renderer.font

import android.content.Context
import android.graphics.Typeface
import androidx.compose.ui.text.font.AndroidFont
import androidx.compose.ui.text.font.FontLoadingStrategy
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import com.hrm.latex.base.log.HLog
import java.io.File

internal class MemoryFont(
    private val identity: String,
    private val bytes: ByteArray,
    override val weight: FontWeight,
    override val style: FontStyle,
) : AndroidFont(
    loadingStrategy = FontLoadingStrategy.Blocking,
    typefaceLoader = MemoryFontLoader,
    variationSettings = FontVariation.Settings(),
) {
    /**
     * Set before the attempt, so a failed build is not retried and every later call returns the
     * default typeface.
     */
    private var attempted = false
    private var typeface: Typeface? = null

    /** Builds the typeface once from a temporary file; falls back to the default typeface on failure. */
    @Synchronized
    fun load(context: Context): Typeface {
        if (!attempted) {
            attempted = true
            typeface = try {
                val file = File.createTempFile("latex-font-", ".ttf", context.cacheDir)
                try {
                    file.writeBytes(bytes)
                    Typeface.Builder(file)
                        .setWeight(weight.weight)
                        .setItalic(style == FontStyle.Italic)
                        .build()
                } finally {
                    // Runs whether writing or building succeeds or throws, so no temporary file is
                    // left in the cache directory.
                    file.delete()
                }
            } catch (e: Exception) {
                HLog.e("LatexFonts", "无法创建字体 $identity", e)
                null
            }
        }
        return typeface ?: Typeface.DEFAULT
    }
}
