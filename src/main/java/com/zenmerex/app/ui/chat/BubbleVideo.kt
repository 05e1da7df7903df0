package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A video shown in a bubble. */
class BubbleVideo(
    val width: Int?,
    val height: Int?,
    /** Opens the player — the bubble's primary action. */
    val onOpen: () -> Unit,
    /** Long-press menu actions. */
    val actions: List<MessageAction> = emptyList(),
    /** Frame content, drawn with the modifier the host supplies. */
    val draw: @Composable (Modifier) -> Unit,
)
