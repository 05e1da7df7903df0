package com.zenmerex.app.ui.theme

/** Стиль оформления чата: сам [ChatLook] и направление градиента. */
data class ChatStyle(
    val look: ChatLook = ChatLook(),
    val direction: GradientDirection = GradientDirection.Horizontal,
)
