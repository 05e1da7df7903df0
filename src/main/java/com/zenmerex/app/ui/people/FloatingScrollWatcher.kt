/*
 * Each call reads the drag and scroll state once and updates floating at most once. While the list
 * scrolls without being dragged it changes nothing, so the caller must invoke it again as these
 * states change.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Пока список тянут, floating включён; когда прокрутка остановилась,
 * он гаснет через 1,2 с.
 */
internal class FloatingScrollWatcher(
    private val list: LazyListState,
    private val dragged: State<Boolean>,
    private val floating: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (peopleChatContentIsDragged(dragged)) peopleChatContentSetFloating(floating, true)
        else if (!list.isScrollInProgress) {
            // If the calling coroutine is cancelled during this delay, the reset below is skipped
            // and floating stays unchanged.
            delay(1_200)
            peopleChatContentSetFloating(floating, false)
        }
    }
}
