package com.zenmerex.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A platform view that renders one of the bundled scene pages. */
interface WebSceneView {
    /** Draws the scene. */
    @Composable
    fun Content(modifier: Modifier)

    /** Evaluates a native→page script. */
    fun run(script: String)

    /** Feeds native pointer samples to the page. */
    val pointer: ScenePointer
}
