/*
 * Draws one line of a listing inside a lazy list. The invoke operator takes the string at the
 * given index and asks the style lambda for an optional colour pair. It then lays out an optional
 * padded line number followed by the text. The wrap flag controls two things: whether the text
 * soft-wraps, and whether the row fills the width or only keeps a 400 dp minimum.
 */
package com.zenmerex.app.ui.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.theme.MonoStyle

/**
 * Renders one line of a code listing as a lazy list item, with an optional line
 * number and background/foreground colours taken from [style].
 */
internal class CodeLineItem(
    private val items: List<String>,
    private val style: @Composable (String) -> Pair<Color, Color>?,
    private val wrap: Boolean,
    private val numbered: Boolean,
    private val digits: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // A null pair falls back to a transparent background and the theme's onSurface text
        // colour.
        val s = style(item)
        // Without wrapping, rows are at least 400 dp wide rather than filling the width, so long
        // lines are not squeezed.
        Row(
            Modifier
                .then(if (wrap) Modifier.fillMaxWidth() else Modifier.widthIn(min = 400.dp))
                .background(s?.first ?: Color.Transparent)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            if (numbered) {
                // Numbers are 1-based and left-padded with spaces to the digits width, e.g. index
                // 8 with digits 3 gives "  9". A number longer than digits is left unpadded.
                AppText(
                    (index + 1).toString().padStart(digits),
                    Modifier.padding(end = 10.dp),
                    style = MonoStyle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                )
            }
            // An empty line becomes a single space so the row keeps its text height, and each tab
            // expands to four spaces.
            AppText(
                item.ifEmpty { " " }.replace("\t", "    "),
                style = MonoStyle,
                color = s?.second ?: MaterialTheme.colorScheme.onSurface,
                softWrap = wrap,
            )
        }
    }
}
