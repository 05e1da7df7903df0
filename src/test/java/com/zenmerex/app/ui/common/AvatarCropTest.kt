/*
 * Feeds the avatar crop sheet a 300 by 100 photo split into red, green and blue 100-pixel columns
 * and confirms the starting frame. It then decodes the bytes handed back and checks that the
 * result is square and green across its middle row.
 */
package com.zenmerex.app.ui.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes the canvas drawing and the bitmap decoding work on real pixels under
 * Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AvatarCropTest {
    @get:Rule val compose = createComposeRule()

    /** A wide photo in red, green and blue thirds: the round frame starts on the middle square, and that square is what is set. */
    @Test fun theFramedSquareBecomesTheAvatar() {
        val photo = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888)
        Canvas(photo).apply {
            listOf(Color.RED, Color.GREEN, Color.BLUE).forEachIndexed { i, c ->
                drawRect(i * 100f, 0f, i * 100f + 100f, 100f, Paint().apply { color = c })
            }
        }
        var cropped: ByteArray? = null
        compose.setContent { AvatarCropSheet(load = { photo.asImageBitmap() }, onDismiss = {}, onCropped = { cropped = it }) }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Установить фотографию").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Установить фотографию").performClick()
        compose.waitUntil(20_000) { cropped != null }

        val avatar = BitmapFactory.decodeByteArray(cropped, 0, cropped!!.size)
        assertEquals(avatar.width, avatar.height)
        // Any sideways shift of the frame would bring red in at the left or blue at the right.
        // Sampling two pixels in from each edge, with loose thresholds, allows for blending and
        // encoding at the borders.
        for (at in listOf(2, avatar.width / 2, avatar.width - 3)) {
            val p = avatar.getPixel(at, avatar.height / 2)
            assertEquals("green at $at", true, Color.green(p) > 200 && Color.red(p) < 60 && Color.blue(p) < 60)
        }
    }
}
