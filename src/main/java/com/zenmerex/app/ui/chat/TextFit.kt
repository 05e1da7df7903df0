package com.zenmerex.app.ui.chat

import androidx.compose.ui.unit.Dp

/** Result of fitting a text: its width and whether it sits inline. */
class TextFit(
    val width: Dp,
    val inline: Boolean,
)
