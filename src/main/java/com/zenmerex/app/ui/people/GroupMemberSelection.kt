/*
 * Compose state for choosing group members: observed ids, assistant picks and query, plus scroll
 * states for a lazy list and a chip row.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class GroupMemberSelection(initial: List<String>) {
    /**
     * Assign a new list to trigger recomposition; the list itself is read-only.
     */
    var ids by mutableStateOf(initial)
    var assistants by mutableStateOf<Map<String, OwnPick>>(emptyMap())
    var query by mutableStateOf("")
    val scroll = LazyListState()
    val chipScroll = ScrollState(0)
}
