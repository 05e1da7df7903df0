package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.model.SharedMediaTab

/**
 * The shared-media browser's presentation state: which tab is open, the in-screen search, and the
 * scroll position of each tab.
 */
class SharedMediaViewState {
    var tab: SharedMediaTab by mutableStateOf(SharedMediaTab.Media)
    var query: String by mutableStateOf("")
    /**
     * Kept when leaving Files, so returning there brings the filter back.
     */
    var format: String by mutableStateOf("")
    var searching: Boolean by mutableStateOf(false)

    /** The scroll position of each tab. */
    val positions = SharedMediaTab.entries.associateWith { LazyListState() }

    /** The profile's own list, kept separately from the tabs' positions. */
    val profileList = LazyListState()

    /** The format filter only applies under the Files tab. */
    val effectiveFormat: String get() = if (tab == SharedMediaTab.Files) format else ""

    /** Search or a format is set. */
    val filtering: Boolean get() = query.isNotBlank() || effectiveFormat.isNotBlank()

    /**
     * Shows [kind]; for the profile, when its list has scrolled past the first item, jumps it back
     * to item 1.
     */
    suspend fun show(kind: SharedMediaTab, profile: Boolean) {
        // Picking the tab already shown returns before anything changes, so it never moves the
        // profile list.
        if (kind == tab) return
        tab = kind
        // A list still showing item 0 is left alone; one scrolled further is brought back to item
        // 1.
        if (profile && profileList.firstVisibleItemIndex >= 1) profileList.scrollToItem(1)
    }
}
