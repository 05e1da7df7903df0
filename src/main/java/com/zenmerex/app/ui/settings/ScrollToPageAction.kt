package com.zenmerex.app.ui.settings

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

/** Animates the carousel pager to the given page. */
internal class ScrollToPageAction(
    private val pager: PagerState,
    private val page: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends until the animation finishes or the calling coroutine is cancelled.
        pager.animateScrollToPage(page)
    }
}
