package com.zenmerex.app.ui.people

import androidx.compose.ui.graphics.Color

/** Accent colors used by the people screens. */
object RowColors {
    /**
     * ARGB values with a top byte of FF, so all are fully opaque.
     */
    val Blue = Color(0xFF3E9BF3)
    val Green = Color(0xFF3FC157)
    val Orange = Color(0xFFF2A12E)
    val Violet = Color(0xFFA36BE0)
    val Red = Color(0xFFEF5B5B)
    val Teal = Color(0xFF30B0C0)
}
