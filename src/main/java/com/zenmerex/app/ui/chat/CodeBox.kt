/*
 * Renders plain code text and colourised diffs in a monospace frame, either as one text block or
 * as one paragraph per line. CodeBox and DiffBox both pass a height and the wrap flag to
 * CodeFrame, and apply the modifier it hands back to their content. In wrap mode both route their
 * lines through WrappedLines, which gives every wrapped continuation a hanging indent.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.theme.LocalExtraColors
import com.zenmerex.app.ui.theme.MonoStyle

@Composable
fun CodeBox(text: String, maxHeight: Int = 320, wrap: Boolean = false) {
    val codeText = LocalExtraColors.current.codeText
    CodeFrame(maxHeight.dp, wrap) { mod ->
        val shown = text.take(40_000)
        if (wrap) {
            // Lines are re-split only when the truncated text changes, and each becomes its own
            // paragraph, so wrapping happens inside a single line.
            val lines = remember(shown) { shown.lines().map { AnnotatedString(it) } }
            WrappedLines(lines, codeText, mod)
        } else {
            AppText(text = shown, modifier = mod, color = codeText, style = MonoStyle)
        }
    }
}

@Composable
fun DiffBox(diff: String, wrap: Boolean = false) {
    val c = LocalExtraColors.current
    // colorise per-line, cached until the colours or the diff change
    val colored = remember(c, diff) {
        // At most 800 lines are coloured and shown, and the rest are dropped.
        diff.lineSequence().take(800).map { line ->
            val col = when {
                // "+++" and "---" file headers stay uncoloured; for example, "+x" is coloured as
                // success while "+++ b/f" falls to the else branch.
                line.startsWith("+") && !line.startsWith("+++") -> c.success
                line.startsWith("-") && !line.startsWith("---") -> c.danger
                line.startsWith("@@") -> c.muted
                else -> null
            }
            if (col != null) buildAnnotatedString { withStyle(SpanStyle(color = col)) { append(line) } }
            else AnnotatedString(line)
        }.toList()
    }
    CodeFrame(360.dp, wrap) { mod ->
        if (wrap) {
            WrappedLines(colored, c.codeText, mod)
        } else {
            // Lines are joined back with a newline after each one, including the last.
            val shown = buildAnnotatedString { colored.forEach { append(it); append('\n') } }
            AppText(text = shown, modifier = mod, color = c.codeText, style = MonoStyle)
        }
    }
}

@androidx.compose.runtime.Composable
private fun WrappedLines(lines: List<AnnotatedString>, color: androidx.compose.ui.graphics.Color, modifier: androidx.compose.ui.Modifier) {
    val measurer = androidx.compose.ui.text.rememberTextMeasurer()
    val density = androidx.compose.ui.platform.LocalDensity.current
    // wrapped continuation lines are indented by the width of a "+ " prefix
    val leadSp = androidx.compose.runtime.remember(measurer, density) {
        // The pixel width is converted to sp because TextIndent takes sp; it is recomputed only
        // when the measurer or density changes.
        with(density) { measurer.measure("+ ", MonoStyle).size.width.toSp() }
    }
    val paraStyle = MonoStyle.merge(androidx.compose.ui.text.ParagraphStyle(
        textIndent = androidx.compose.ui.text.style.TextIndent(0.sp, leadSp)))
    androidx.compose.foundation.layout.Column(modifier = modifier) {
        lines.forEach { AppText(text = it, color = color, style = paraStyle) }
    }
}
