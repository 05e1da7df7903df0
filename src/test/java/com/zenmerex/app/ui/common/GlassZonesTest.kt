/*
 * Renders two 20 dp blue glass surfaces over a red row, one in the Panels zone and one in Menus.
 * Frost is the global glass mode and Menus is overridden to Off. The test then samples the centre
 * pixel of each surface.
 */
package com.zenmerex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.rememberHazeState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode is needed for captureToImage to return real rendered pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GlassZonesTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun aZoneWithGlassOffIsOpaqueWhileTheOthersStayGlass() {
        compose.setContent {
            CompositionLocalProvider(
                LocalGlassState provides rememberHazeState(),
                LocalGlass provides GlassPrefs(mode = GlassMode.Frost),
                LocalGlassZones provides GlassZones(mapOf(GlassZone.Menus to GlassPrefs(mode = GlassMode.Off))),
            ) {
                Row(Modifier.background(Color.Red)) {
                    listOf(GlassZone.Panels, GlassZone.Menus).forEach { zone ->
                        Box(Modifier.size(20.dp).testTag(zone.name).glassSurface(RoundedCornerShape(0.dp), Color.Blue, zone = zone))
                    }
                }
            }
        }
        // Reads the pixel at the centre of the tagged node's captured image.
        fun middle(tag: String) = compose.onNodeWithTag(tag).captureToImage().toPixelMap().let { it[it.width / 2, it.height / 2] }
        assertEquals(Color.Blue, middle(GlassZone.Menus.name))
        // The frosted panel mixes its blue tint with the red behind it, so its centre matches
        // neither colour. The Menus box, with glass off, shows its blue fill exactly.
        val panel = middle(GlassZone.Panels.name)
        assertNotEquals(Color.Blue, panel)
        assertNotEquals(Color.Red, panel)
    }
}
