package com.zenmerex.app.ui.chat

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Максимальная ширина по типам: текст/голос/медиа — для исходящих и для
 * входящих; карточка.
 */
object MessageWidths {
    val outgoing: Dp = 560.dp
    val incoming: Dp = 760.dp
    val card: Dp = 560.dp
    /** Автономная цитата — чуть уже. */
    val standaloneQuote: Dp = 420.dp

    /**
     * Own messages get the narrower outgoing cap; all others get incoming, 200 dp wider.
     */
    fun bubble(mine: Boolean): Dp = if (mine) outgoing else incoming
}
