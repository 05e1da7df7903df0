/*
 * Supplies a lazy-list prefetch strategy whose callbacks do nothing, so items are never scheduled
 * ahead of scrolling; the file-level opt-in covers the experimental APIs it implements.
 */
@file:OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)

package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListPrefetchScope
import androidx.compose.foundation.lazy.LazyListPrefetchStrategy
import androidx.compose.foundation.lazy.layout.NestedPrefetchScope

/** Без prefetch: все колбэки пустые. */
object NoPrefetch : LazyListPrefetchStrategy {
    /**
     * Nested lists receive no prefetch request either.
     */
    @OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
    override fun NestedPrefetchScope.onNestedPrefetch(firstVisibleItemIndex: Int) {}
    /**
     * Scroll deltas are ignored, so movement schedules nothing.
     */
    override fun LazyListPrefetchScope.onScroll(
        delta: Float,
        layoutInfo: LazyListLayoutInfo,
    ) {}
    override fun LazyListPrefetchScope.onVisibleItemsUpdated(layoutInfo: LazyListLayoutInfo) {}
}
