package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/** Mark that the user scrolled while a scroll of the list is in progress. */
fun markUserScrolled(listState: LazyListState, userScrolled: MutableState<Boolean>) {
    // The flag is only ever set here, never cleared back to false.
    if (listState.isScrollInProgress) userScrolled.value = true
}
