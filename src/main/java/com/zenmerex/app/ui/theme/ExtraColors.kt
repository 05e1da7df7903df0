package com.zenmerex.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Дополнительные цвета темы. */
data class ExtraColors(
    val userBubble: Color,
    val codeBackground: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
    val muted: Color,
    val claude: Color = Color(0xFFC96442),
    // Значение Unspecified означает, что цвет не задан.
    /** Текст пузыря пользователя. */
    val userBubbleText: Color = Color.Unspecified,
    /** Текст блоков кода. */
    val codeText: Color = Color.Unspecified,
    /** Цвет ссылок. */
    val link: Color = Color.Unspecified,
)
