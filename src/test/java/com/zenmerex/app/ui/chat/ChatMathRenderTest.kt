/*
 * Tests the chat's inline math. MathTex.parses accepts or rejects LaTeX source, and show() puts a
 * formula into BasicText as inline content made by a LatexMeasurer. The tests then measure a
 * formula against a flat expression or against a width-limited copy of itself. The measurer comes
 * out of the composition, so the later measure calls use the same instance that drew on screen.
 * Font bytes are checked on their own through loadKatexFonts.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.sp
import com.hrm.latex.renderer.font.loadKatexFonts
import com.hrm.latex.renderer.measure.LatexMeasurer
import com.hrm.latex.renderer.measure.rememberLatexMeasurer
import com.hrm.latex.renderer.model.LatexConfig
import com.hrm.latex.renderer.model.LatexTheme
import com.hrm.latex.renderer.model.LineBreakingConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Chat math as ChatMath renders it: MathTex checks the source, the LaTeX measurer lays it out and draws it inline. */
@RunWith(RobolectricTestRunner::class)
class ChatMathRenderTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Line breaking is turned on only when a width is given; with null, the formula is laid out on
     * one line.
     */
    private fun config(maxWidthPx: Float? = null) =
        LatexConfig(fontSize = 16.sp, theme = LatexTheme.light(Color.Black), lineBreakingConfig = LineBreakingConfig(maxWidthPx != null, maxWidthPx))

    /** Sets the chat's inline math on screen (as MathBlock does) and returns the measurer it used. */
    private fun show(source: String): LatexMeasurer {
        // This is lateinit because it is assigned inside the composition; waitForIdle below makes
        // sure the composition has run before the measurer is returned.
        lateinit var measurer: LatexMeasurer
        compose.setContent {
            measurer = rememberLatexMeasurer(config())
            // The !! fails the test if the measurer returns no inline content for this source.
            val content = measurer.inlineContent("\\textstyle $source", config(), false)!!
            // The "math" key links the placeholder in the annotated string to the inline content
            // entry with the same key.
            BasicText(buildAnnotatedString { appendInlineContent("math", source) }, inlineContent = mapOf("math" to content))
        }
        compose.waitForIdle()
        return measurer
    }

    @Test
    fun formulaWithFractionRootAndScriptsIsLaidOutAndDrawn() {
        val source = "x_1^2 + \\frac{a+b}{\\sqrt{c}}"
        assertTrue(MathTex.parses(source))
        val measurer = show(source)
        // The content description is a spoken reading of the formula, so this node exists only if
        // the inline math was composed.
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf("x sub 1 squared + a + b over square root of c")))
            .assertExists()
        val formula = measurer.measure(source, config(), false)!!
        val flat = measurer.measure("x + a", config(), false)!!
        // A fraction stacks its numerator over its denominator, so the formula is expected to be
        // more than 1.6 times as tall as the flat "x + a".
        assertTrue("a fraction stacks: ${formula.heightPx} vs ${flat.heightPx}", formula.heightPx > 1.6f * flat.heightPx)
        assertTrue(formula.widthPx > flat.widthPx)
    }

    @Test
    fun malformedFormulasFailTheCheck() {
        assertFalse(MathTex.parses("\\frac{a}{"))        // unclosed group
        assertFalse(MathTex.parses("x^"))                // script without argument
        assertFalse(MathTex.parses("\\foo + 1"))          // unknown command
        assertFalse(MathTex.parses("\\left( x"))          // \left without \right
        assertFalse(MathTex.parses("   "))                // nothing to show
        // In the Kotlin source, the four backslashes become the two-backslash row separator, so
        // this is a two-row matrix that must pass the check.
        assertTrue(MathTex.parses("\\begin{pmatrix} 1 & 0 \\\\ 0 & 1 \\end{pmatrix}"))
    }

    @Test
    fun wideFormulaBreaksIntoLinesWithinTheWidth() {
        val source = "a + b + c + d + e + f + g + h + i + j + k + l = m"
        val measurer = show(source)
        val oneLine = measurer.measure(source, config(), false)!!
        // The width limit is half the single-line width. For example, if one line is 400 px, the
        // limit is 200 px, so the broken layout must be under 240 px wide and more than 1.8 times
        // the height, which means at least two lines.
        val broken = measurer.measure(source, config(maxWidthPx = oneLine.widthPx / 2), false)!!
        assertTrue("${broken.widthPx} of ${oneLine.widthPx}", broken.widthPx < oneLine.widthPx * 0.6f)
        assertTrue(broken.heightPx > 1.8f * oneLine.heightPx)
    }

    @Test
    fun katexFontsThatTheResourcesNameAreShipped() {
        val families = runBlocking { loadKatexFonts() }
        // Both results are compared as one list, so a failure shows the main and the size-4 font's
        // state together; 10,000 bytes is the minimum size each font must have.
        assertEquals(listOf(true, true), listOf(families.mainBytes.size > 10_000, families.size4Bytes.size > 10_000))
    }
}
