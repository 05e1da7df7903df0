/*
 * Holds one measured LaTeX document: its size, parsed tree, render result, background color and
 * accessibility flag.
 */
package com.hrm.latex.renderer.measure

import androidx.compose.ui.graphics.Color
import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.renderer.layout.LatexRenderResult

/**
 * Not a data class, so two instances compare by reference.
 */
public class MeasuredLatex(
    val dimensions: LatexDimensions,
    val document: LatexNode.Document,
    val renderResult: LatexRenderResult,
    val backgroundColor: Color,
    val accessibilityEnabled: Boolean,
)
