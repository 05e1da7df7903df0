/*
 * Sends the trimmed shared-media query to the chat search engine, only while searching.
 */
package com.zenmerex.app.ui.chat

internal fun runProfileSearch(sharedState: SharedMediaViewState, chatSearch: ChatSearchUi?) {
    if (sharedState.searching) {
        val query = sharedState.query.trim()
        chatSearch?.engine?.query(query)
    }
}
