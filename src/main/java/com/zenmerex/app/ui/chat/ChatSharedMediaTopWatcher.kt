/*
 * Passes the current value of atTop to onTabsAtTop once each time it is invoked.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State

internal class ChatSharedMediaTopWatcher(
    private val onTabsAtTop: (Boolean) -> Unit,
    private val atTop: State<Boolean>,
) {
    suspend operator fun invoke() {
        onTabsAtTop(atTop.value)
    }
}
