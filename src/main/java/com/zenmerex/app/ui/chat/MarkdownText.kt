package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** A bubble's text drawn as markdown in the bubble's [ink]; on the user's own bubble links take the ink as well. */
@Composable
internal fun MarkdownText(text: String, mine: Boolean, ink: Color) =
    ChatMarkdown(text, chatMarkdownColors(onBubble = mine, text = ink), chatMarkdownTypography(if (mine) ink else null), Modifier)
