// Stand-in for the LaTeX renderer's editor info and tap handling (not served here): what the first
// commit's LatexEditorCanvas reports and the tap handler Latex hangs on its canvas.
package com.hrm.latex.renderer

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.hrm.latex.renderer.layout.LatexRenderResult
import com.hrm.latex.renderer.layout.LayoutMap

/** Canvas size and the padding around the formula, in px. */
data class EditorRenderInfo(
    val canvasWidth: Float,
    val canvasHeight: Float,
    val horizontalPadding: Float,
    val verticalPadding: Float,
)

/** Taps hit-test the layout map and report the tapped node's source range and text. */
internal fun canvasModifierHandler(
    result: LatexRenderResult,
    layoutMap: LayoutMap,
    onHyperlinkClick: ((url: String) -> Unit)?,
    onNodeClick: ((Int, Int, String) -> Unit)?,
    latex: String,
): suspend PointerInputScope.() -> Unit = {
    detectTapGestures { offset ->
        val entry = layoutMap.hitTest(offset.x - result.horizontalPadding, offset.y - result.verticalPadding)
        val range = entry?.node?.sourceRange
        if (range != null && range.end <= latex.length) onNodeClick?.invoke(range.start, range.end, latex.substring(range.start, range.end))
    }
}
