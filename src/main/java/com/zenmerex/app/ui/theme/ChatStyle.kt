package com.zenmerex.app.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

/** Стиль оформления чата: сам [ChatLook] и направление градиента. */
data class ChatStyle(
    val look: ChatLook = ChatLook(),
    val direction: GradientDirection = GradientDirection.Horizontal,
)

/** The chat style of the current theme. */
val LocalChatStyle = staticCompositionLocalOf { ChatStyle() }
