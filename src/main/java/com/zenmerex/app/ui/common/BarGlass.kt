package com.zenmerex.app.ui.common

import androidx.compose.ui.graphics.Color
import dev.chrisbanes.haze.HazeState

/**
 * The haze [state] capturing the content behind a bar, and the [base] colour wash laid over
 * the blurred backdrop.
 */
class BarGlass(val state: HazeState, val base: Color)
