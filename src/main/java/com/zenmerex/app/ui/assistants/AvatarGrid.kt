package com.zenmerex.app.ui.assistants

/** The portrait grid. */
object AvatarGrid {
    /** One column per 80 dp of [widthDp], between three and six. */
    fun columns(widthDp: Float): Int = (widthDp / 80f).toInt().coerceIn(3, 6)
}
