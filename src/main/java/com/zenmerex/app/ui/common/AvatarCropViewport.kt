package com.zenmerex.app.ui.common

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import com.attafitamim.krop.core.crop.CropState
import com.attafitamim.krop.core.crop.DragHandle
import com.attafitamim.krop.core.crop.findHandle
import com.attafitamim.krop.core.utils.ViewMat
import com.attafitamim.krop.core.utils.ZoomLimits
import com.attafitamim.krop.core.utils.keepAspect
import com.attafitamim.krop.core.utils.resize
import com.attafitamim.krop.core.utils.viewMat

/**
 * A fixed **square crop viewport** for a free-resize crop.  The frame is sized by the caller,
 * which hands the measured pixel size to [fit]; the crop region can then be panned / zoomed /
 * resized through the mutators here while the frame stays put.
 */
class AvatarCropViewport(val state: CropState) {
    /** Display-matrix transform the source is drawn through. */
    val view: ViewMat = viewMat()
    /**
     * Until fit runs, the limits are built from the source size alone.
     */
    private var limits = ZoomLimits(state.src.size, state.src.size, 32f)

    /**
     * (Re)fit [state]'s region into a [size]-pixel frame, inset by [padding] on every side,
     * and reset the zoom limits to that frame.  Does nothing if the frame is too small for
     * the inset.
     */
    fun fit(size: IntSize, padding: Float) {
        val w = size.width.toFloat()
        val h = size.height.toFloat()
        // A frame no wider or taller than twice the padding leaves no room; for example, width 30
        // with padding 16. View and limits stay untouched.
        if (w <= 2f * padding || h <= 2f * padding) return
        val dest = Rect(padding, padding, w - padding, h - padding)
        view.snapFit(view.matrix.map(state.region), dest)
        view.setOriginalScale(state.defaultRegion, dest)
        limits = ZoomLimits(state.src.size, size, 32f)
    }

    /** The square crop region in **frame space** (where the resize handles are drawn). */
    val frame: Rect get() = view.matrix.map(state.region)

    private fun keepFrame(oldFrame: Rect) {
        // Re-snaps the view so the changed region lands back on the old frame, so the image moves
        // rather than the frame.
        view.snapFit(view.matrix.map(state.region), oldFrame)
    }

    /** Pan the image by [delta] screen px, keeping the frame where it was. */
    fun pan(delta: Offset) {
        val oldFrame = frame
        // Delta is in screen px, so it is divided by scale into image units and negated. At scale
        // 2, a 10px drag shifts the region 5px.
        state.setAvatarSquare(state.region.translate(-delta / view.scale))
        keepFrame(oldFrame)
    }

    fun zoomStart(center: Offset) {
        view.zoomStart(center)
    }

    /** Scale about [center] by [scale], within the current zoom limits. */
    fun zoom(scale: Float, center: Offset) {
        val oldFrame = frame
        view.zoom(center, scale, limits)
        // The old frame, seen through the zoomed view, becomes the new region.
        state.setAvatarSquare(view.invMatrix.map(oldFrame))
        keepFrame(oldFrame)
    }

    /** Begin a handle drag at frame-space [position]; null if no resize handle is under it. */
    fun beginResize(position: Offset, radius: Float): DragHandle? {
        val posInImage = view.invMatrix.map(position)
        // The touch radius is converted to image units and passed squared. Radius 24 at scale 2
        // gives 144.
        val touch = radius / view.scale
        val handle = findHandle(avatarCropStyle.handles, state.region, posInImage, touch * touch)
            ?.takeIf { it in avatarCropStyle.handles } ?: return null
        return DragHandle(handle, posInImage, state.region)
    }

    /** Drag the [handle] so the pointer sits at frame-space [position], keeping the square. */
    fun resize(handle: DragHandle, position: Offset) {
        val posInImage = view.invMatrix.map(position)
        // The resize starts from the drag's initial region and uses the total displacement, so
        // steps do not accumulate. It is then forced back to that region's aspect.
        val moved = handle.initialRegion.resize(
            handle.handle,
            posInImage - handle.initialPos,
            limits.minCropSize,
        ).keepAspect(handle.initialRegion)
        // There is no keepFrame here, so the frame follows the handle.
        state.setAvatarSquare(moved)
    }
}
