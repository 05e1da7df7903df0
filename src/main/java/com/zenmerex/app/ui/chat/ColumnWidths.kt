package com.zenmerex.app.ui.chat

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object ColumnWidths {
    val least = 64.dp
    val Most = 560.dp
    val ownMost = 280.dp

    /**
     * 500 dp dragged by 100 dp gives 560 dp. The result always stays within least..Most.
     */
    fun dragged(width: Dp, by: Dp): Dp = (width + by).coerceIn(least, Most)
}
