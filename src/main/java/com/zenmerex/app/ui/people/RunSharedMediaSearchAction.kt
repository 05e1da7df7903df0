package com.zenmerex.app.ui.people

import com.zenmerex.app.ui.chat.ChatSearchUi
import com.zenmerex.app.ui.chat.SharedMediaViewState

/** Runs the chat search with the trimmed query while the shared media view is searching. */
suspend fun runSharedMediaSearchAction(sharedState: SharedMediaViewState, chatSearch: ChatSearchUi) {
    // Nothing is queried unless searching; "  cat " is sent as "cat".
    if (sharedState.searching) chatSearch.engine.query(sharedState.query.trim())
}
