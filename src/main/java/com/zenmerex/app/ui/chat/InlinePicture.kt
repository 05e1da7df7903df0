package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** An image found for an inline prompt: [draw] renders the graphic under the given
 *  modifier; [width]/[height] are its intrinsic size, when known. */
class InlinePicture(
    val name: String,
    val width: Int?,
    val height: Int?,
    val draw: @Composable (modifier: Modifier) -> Unit,
)
