package com.zenmerex.app.ui.notes

import androidx.compose.ui.unit.sp

/**
 * Note body text size and line height.
 */
object NoteText {
    val size = 16.sp

    /**
     * A 26sp line over 16sp text gives a line-height ratio of 1.625.
     */
    val line = 26.sp
}
