package com.zenmerex.app.core.image

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Animated pictures in a chat keep every frame and its delay; pictures are shrunk by area averaging. */
class GifFramesTest {
    /** A 1x1 GIF89a over a white/black palette: frame 1 white for 100 ms, frame 2 black for 50 ms. */
    private val gif = byteArrayOf(
        0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, 0x80.toByte(), 0, 0,
        0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0, 0, 0,
        0x21, 0xF9.toByte(), 4, 0, 10, 0, 0, 0,
        0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 0x01, 0,
        0x21, 0xF9.toByte(), 4, 0, 5, 0, 0, 0,
        0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4C, 0x01, 0,
        0x3B,
    )

    @Test fun gifKeepsItsFramesAndDelays() {
        assertTrue(GifFrames.isGif(gif))
        val frames = GifFrames.decode(gif)!!
        assertTrue(frames.animated)
        assertEquals(listOf(0xFFFFFFFF.toInt(), 0xFF000000.toInt()), frames.frames.map { it.argb[0] })
        assertEquals(listOf(100, 50), frames.delaysMs)
        // A file cut before its first image has no frame to show.
        assertNull(GifFrames.decode(gif.copyOf(20)))
    }

    @Test fun downscaleAveragesAndNeverEnlarges() {
        val black = 0xFF000000.toInt()
        val white = 0xFFFFFFFF.toInt()
        val src = Pixels(4, 2, intArrayOf(black, white, black, black, black, black, white, white))
        val small = ImageScale.downscale(src, 2, 1)
        assertEquals(2 to 1, small.width to small.height)
        // Left half: 1 white of 4, right half: 2 white of 4.
        assertEquals(listOf(0x40, 0x80), small.argb.map { it and 0xFF })
        assertTrue(ImageScale.downscale(src, 8, 8) === src)
    }
}
