package com.zenmerex.app.ui.common

import androidx.compose.ui.graphics.Color
import dev.chrisbanes.haze.HazeState

/** Цвет под стеклом и состояние тумана, на котором оно лежит. */
class GlassFloor(
    val color: Color,
    val state: HazeState?,
)
