package com.zenmerex.app.ui.video

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import java.io.File

/** The camera a round video is recorded with: one take at a time into a file, with its live preview. */
interface RoundCamera {
    /** There is a front camera to record with. */
    val available: Boolean
    /** There is a back camera to turn to. */
    val canTurn: Boolean
    /** The screen can light the face: only while the front camera shows. */
    val canLight: Boolean get() = available && front
    val elapsedMs: Long
    val front: Boolean
    val zoom: Float
    /** 1 when the shown camera can't zoom. */
    val maxZoom: Float
    /** The camera is opening and nothing is recorded yet. */
    val starting: Boolean
    /** A line to show under the preview, when the camera has something to say. */
    val note: String? get() = null

    fun start(file: File, onFailed: (String) -> Unit, onLimit: () -> Unit)
    /** Ends the take and hands its file, or null when nothing was saved. */
    fun stop(onDone: (File?) -> Unit)
    fun cancel()
    fun turn()
    fun zoomTo(factor: Float)
    /** Asks for what recording needs; [then] gets what is still missing, or null when all is granted. */
    fun withAccess(then: (RecordTrouble?) -> Unit)

    @Composable
    fun Preview(modifier: Modifier, mask: Shape)
}
