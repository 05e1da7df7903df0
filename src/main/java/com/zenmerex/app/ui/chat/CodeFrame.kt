package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.platform.HorizontalScrollbarFor
import com.zenmerex.app.platform.VerticalScrollbarFor
import com.zenmerex.app.ui.common.keepsScrollOnSelection
import com.zenmerex.app.ui.common.wheelSideways
import com.zenmerex.app.ui.theme.LocalExtraColors

// A rounded, height-limited box that shows code text with vertical and, when not
// wrapping, horizontal scrolling and their scrollbars.
@Composable
internal fun CodeFrame(maxHeight: Dp, wrap: Boolean, text: @Composable (Modifier) -> Unit) {
    // With wrap, long lines flow to the frame's width and the box grows downward.
    // Otherwise the content keeps its longest line and the frame scrolls sideways:
    //   * vertical   — the content scrolls vertically up to maxHeight.
    //   * horizontal — a swipe drags the content sideways, a mouse wheel scrolls it
    //                  sideways while there is no vertical overflow (wheelSideways), and
    //                  a horizontal scrollbar is drawn over the bottom edge.
    // keepsScrollOnSelection() keeps the scroll position while text is being selected.
    val scrollX = rememberScrollState()
    // One state drives the inner vertical scroll, the overflow check and the vertical scrollbar.
    val scrollY = rememberScrollState()
    // The outer box clips to the rounded shape and caps the height.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(LocalExtraColors.current.codeBackground)
            .heightIn(max = maxHeight),
    ) {
        // Vertical overflow is what maxHeight on the outer box cuts off. scrollY.maxValue is read
        // during composition, so the sideways-wheel modifier is added or dropped as that overflow
        // appears or goes away.
        Box(
            Modifier
                .fillMaxWidth()
                .verticalScroll(scrollY)
                .then(
                    if (wrap) Modifier
                    else Modifier
                        // wheel → sideways, only where there is no vertical overflow
                        .then(
                            if (scrollY.maxValue == 0) Modifier.wheelSideways(scrollX)
                            else Modifier
                        )
                        .horizontalScroll(scrollX),
                ),
        ) {
            // The padding goes inside the scrolled content, so it scrolls with the text rather
            // than staying fixed at the frame's edges.
            SelectionContainer(Modifier.keepsScrollOnSelection()) { text(Modifier.padding(10.dp)) }
        }
        // placed after the content so the scrollbars are drawn on top of it
        Box(Modifier.matchParentSize()) {
            // Wrapped text has no horizontal scroll, so the horizontal scrollbar is drawn only
            // when not wrapping.
            if (!wrap) HorizontalScrollbarFor(scrollX, Modifier.align(Alignment.BottomStart))
            VerticalScrollbarFor(scrollY, Modifier.align(Alignment.CenterEnd))
        }
    }
}
