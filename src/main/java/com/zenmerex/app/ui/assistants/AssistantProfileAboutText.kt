/*
 * Shows a list of paragraphs either in full with text selection, or clipped to about three lines
 * under a fade. The text column measures its own full height into state, and that height decides
 * whether the clipped view overflows and whether the fold toggle appears. The caller owns the
 * expanded state through expanded and onExpandedChange.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.cardColor

private val ABOUT_LINE = 22.sp

@Composable
internal fun AboutText(paragraphs: List<String>, expanded: Boolean, onExpandedChange: (Boolean) -> Unit) {
    val density = LocalDensity.current
    val collapsed = ABOUT_LINE * 3f
    // Three 22.sp lines give 66.sp, converted to dp, plus 8.dp to match the top padding of the
    // first paragraph.
    val collapsedView = with(density) { collapsed.toDp() } + 8.dp
    // Keyed on paragraphs, so a new list resets the height to 0 and hasOverflow stays false until
    // the next layout measures the text.
    var textPx by remember(paragraphs) { mutableStateOf(0) }
    // The extra pixel absorbs rounding. With a clipped height of 80px, the text overflows only
    // when it measures 82px or more.
    val hasOverflow = textPx > with(density) { collapsedView.roundToPx() } + 1

    val text: @Composable () -> Unit = {
        Column(Modifier.fillMaxWidth().wrapContentHeight(Alignment.Top, unbounded = true).onSizeChanged { textPx = it.height }) {
            paragraphs.forEach { s ->
                // Short lines without a trailing period or bullet prefix are shown as emphasized headings.
                val scanMotif = s.length < 40 && !s.endsWith(".") && !s.startsWith("· ")
                AppText(s, Modifier.padding(top = 8.dp), color = if (scanMotif) portraitText else portraitQuiet, fontSize = 15.sp,
                    lineHeight = ABOUT_LINE, fontWeight = if (scanMotif) FontWeight.SemiBold else FontWeight.Normal)
            }
        }
    }

    if (expanded) {
        SelectionContainer { text() }
    } else {
        Box(Modifier.fillMaxWidth().heightIn(max = collapsedView).clipToBounds()
            .then(if (hasOverflow) Modifier.clickable(
                onClickLabel = "Показать описание целиком") { onExpandedChange(true) } else Modifier)) {
            text()
            // This 22dp strip fades from transparent to the card color and softens the cut edge.
            if (hasOverflow) Box(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(22.dp)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, cardColor()))),
            )
        }
    }
    // The toggle depends only on the measured height, so it stays visible after expanding.
    if (hasOverflow) FoldButton(if (expanded) "Свернуть" else "Ещё") { onExpandedChange(!expanded) }
}
