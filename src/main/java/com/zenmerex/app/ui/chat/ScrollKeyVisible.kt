/*
 * True when the item at index target is among the visible items.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListLayoutInfo

internal fun LazyListLayoutInfo.isKeyVisible(target: Int): Boolean =
    this.visibleItemsInfo.any { it.index == target }
