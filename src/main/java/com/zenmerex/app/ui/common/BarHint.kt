package com.zenmerex.app.ui.common

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One line of ambient bar guidance: a short [text], an optional [icon], and how many
 * ms it shows.
 */
class BarHint(
    val text: String,
    val icon: ImageVector? = null,
    val ms: Long = 1500L,
)
