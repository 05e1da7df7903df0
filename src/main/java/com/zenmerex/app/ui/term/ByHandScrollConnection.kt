/*
 * Keeps a shared follow flag in step with the list's nested scroll. A positive consumed y clears
 * the flag; a negative consumed y, or any fling, sets it again once the list cannot scroll
 * forward.
 */
package com.zenmerex.app.ui.term

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

/**
 * Nested-scroll connection that bridges by-hand scrolling to the follow state:
 * scrolling up pauses, scrolling to the live bottom resumes.
 */
internal class ByHandScrollConnection(
    private val list: LazyListState,
    private val follow: MutableState<Boolean>,
) : NestedScrollConnection {
    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        if (consumed.y > 0f) follow.value = false
        else if (consumed.y < 0f && !list.canScrollForward) follow.value = true
        // Zero claims none of the leftover delta, so parent scrollers still receive it.
        return Offset.Zero
    }
    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
        // Fling end only resumes following and never clears the flag.
        if (!list.canScrollForward) follow.value = true
        return Velocity.Zero
    }
}
