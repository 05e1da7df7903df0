package com.zenmerex.app.ui.common

import androidx.compose.foundation.relocation.BringIntoViewResponder
import androidx.compose.foundation.relocation.bringIntoViewResponder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * A container that keeps its scroll put for a focus moving inside it.
 *
 * The [BringIntoViewResponder] here passes on only the part of a requested
 * rect that is already visible, and never scrolls anything itself.
 */
@Composable
fun Modifier.keepsScrollOnSelection(): Modifier {
    // A plain one-slot holder rather than state, so storing new coordinates on every layout pass
    // causes no recomposition; remember keeps the same holder for the responder.
    val own = remember { arrayOfNulls<LayoutCoordinates>(1) }
    val responder = remember {
        object : BringIntoViewResponder {
            override fun calculateRectForParent(localRect: Rect): Rect {
                // Before the first placement, or once detached, the request goes up unchanged.
                val coords = own[0]?.takeIf { it.isAttached } ?: return localRect
                // Clip the focused child, expressed in our own frame, to
                // the visible part of our bounds in the window.
                val window = coords.boundsInWindow()
                // boundsInWindow is already clipped by ancestors, so its corners mapped back give
                // our visible area locally. Example: child at top -50..50 with visible top 0
                // passes on 0..50.
                val topLeft = coords.windowToLocal(window.topLeft)
                val bottomRight = coords.windowToLocal(window.bottomRight)
                // Where the intersection is empty, width or height comes out zero or negative.
                val visible = Rect(
                    left = maxOf(localRect.left, topLeft.x),
                    top = maxOf(localRect.top, topLeft.y),
                    right = minOf(localRect.right, bottomRight.x),
                    bottom = minOf(localRect.bottom, bottomRight.y),
                )
                // Nothing of the child visible: pass its own rect on.
                return if (visible.width > 0f && visible.height > 0f) visible
                else localRect
            }

            // Deliberately nothing: this container does no scrolling of its own.
            override suspend fun bringChildIntoView(localRect: () -> Rect?) {}
        }
    }
    return this
        .onGloballyPositioned { own[0] = it }
        .bringIntoViewResponder(responder)
}
