/*
 * Wraps any content in a centred box whose background shows the room and table scene, so callers
 * get a framed table without drawing it themselves. The caller's modifier is applied first, then
 * an optional shadow, the rounded clip and the background painting, in that order.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Room backdrop ([drawRoomPage]) with the table ([drawRoom]) drawn behind the content. */
@Composable
fun LookRoom(
    style: TableStyle,
    dark: Boolean,
    felt: Felt?,
    modifier: Modifier,
    round: Dp,
    top: Dp = 10.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    // The shadow is added only when round is above zero, so a square box gets no elevation. It is
    // attached before the clip, so it is drawn outside the clipped area instead of being cut off.
    Box(
        modifier = modifier
            .then(
                if (round > 0.dp) Modifier.shadow(4.dp, RoundedCornerShape(round))
                else Modifier
            )
            .clip(RoundedCornerShape(round))
            .drawBehind {
                // The backdrop is painted first, then the table over it, and both sit beneath the
                // content.
                drawRoomPage(style, dark)
                // top becomes pixels through the draw scope's density, which is also passed on.
                // For example, 10.dp at density 2.625 gives 26.25 px.
                drawRoom(style, dark, felt, density, top.toPx())
            },
        contentAlignment = Alignment.Center,
    ) { content() }
}
