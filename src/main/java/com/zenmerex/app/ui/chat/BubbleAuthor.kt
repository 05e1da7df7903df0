package com.zenmerex.app.ui.chat

import androidx.compose.ui.graphics.Color

/** Автор пузыря: имя, цвет и необязательная метка. */
data class BubbleAuthor(val name: String, val color: Color, val label: String? = null)
