package com.zenmerex.app.ui.emoji

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.os.Build

import androidx.emoji2.text.DefaultEmojiCompatConfig
import androidx.emoji2.text.EmojiCompat
import androidx.emoji2.text.MetadataRepo

import java.nio.ByteBuffer

import kotlin.io.use

/**
 * Color emoji for the app.
 *
 * From API 33 the bundled font is loaded and replaces all emoji; below that the
 * default EmojiCompat config is used, if the device has one.
 */
internal object AppEmoji {
    /** The bundled emoji font asset. */
    internal const val FONT = "emoji/Noto-COLRv1-emojicompat.ttf"

    fun init(context: Context) {
        val app = context.applicationContext
        // setReplaceAll makes EmojiCompat draw the bundled glyphs even for emoji the system font
        // already has.
        val config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            fontConfig { readAsset(app) }.setReplaceAll(true)
        } else {
            // With no default config, EmojiCompat is never initialised and the system emoji stay.
            DefaultEmojiCompatConfig.create(app) ?: return
        }
        // Failures are ignored: the stock emoji still draw.
        runCatching { EmojiCompat.init(config) }
    }

    /** A config that loads its font from the bytes [read] returns. */
    fun fontConfig(read: () -> ByteArray): EmojiCompat.Config = Bundled(read)

    /**
     * The whole asset is read into memory, and use closes the stream even if reading throws.
     */
    private fun readAsset(context: Context): ByteArray =
        context.assets.open(FONT).use { it.readBytes() }

    /**
     * Whether [typeface] actually paints a color emoji: draws 😀 and counts the
     * opaque yellow pixels it leaves.
     */
    internal fun draws(typeface: Typeface): Boolean {
        // The test glyph is 48 px on a 64 px square, drawn from (4, 52).
        val size = 64
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.typeface = typeface; textSize = size * .75f }
        canvas.drawText("😀", size * 1 / 16f, size * 13 / 16f, paint)

        val lit = (0 until size).sumOf { y ->
            (0 until size).count { x ->
                val argb = bitmap.getPixel(x, y)
                // This unpacks ARGB_8888: alpha is the top byte, then red, green and blue.
                val alpha = argb ushr 24 and 0xff
                val r = argb shr 16 and 0xff
                val g = argb shr 8 and 0xff
                val b = argb and 0xff
                // opaque and yellow
                alpha > 200 && r > 180 && g > 120 && b < 110
            }
        }
        bitmap.recycle()
        // More than 80 of 4096 pixels must match. Paint defaults to black, so a monochrome
        // fallback glyph fails.
        return lit > 80
    }

    /**
     * Loads the font from [read] on a daemon thread and hands the resulting metadata
     * to EmojiCompat, or the failure if the font does not draw.
     */
    private class Bundled(read: () -> ByteArray) : EmojiCompat.Config(EmojiCompat.MetadataRepoLoader { callback ->
        Thread({
            // This runs off the caller's thread, and any throw, including the check below, reaches
            // onFailed.
            runCatching {
                val bytes = read()
                // Font.Builder takes only a direct buffer.
                val raw = ByteBuffer.allocateDirect(bytes.size).put(bytes).apply { flip() }
                // flip above set the position back to 0, so the builder reads the font from its
                // start.
                val font = Font.Builder(raw).build()
                val family = FontFamily.Builder(font).build()
                val typeface = Typeface.CustomFallbackBuilder(family).build()
                // A font that parses but paints no color emoji is reported as a failure, not
                // handed on as metadata.
                check(draws(typeface)) { "the emoji font draws nothing here" }
                // A rewound duplicate, so the repo reads the font from its start.
                MetadataRepo.create(typeface, raw.duplicate().apply { rewind() })
            }.onSuccess(callback::onLoaded).onFailure(callback::onFailed)
        }, "emoji-font").apply { isDaemon = true }.start()
    })
}
