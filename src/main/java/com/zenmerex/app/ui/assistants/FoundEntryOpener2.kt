/*
 * Keeps all of openFound's arguments except the entry, and on each invoke passes them with the
 * given SettingsIndex.Entry, acting as an (Entry) -> Unit handler.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.settings.SettingsIndex

private class FoundEntryOpener2(
    private val openPage: (AssistantPage) -> Unit,
    private val state: AssistantSettingsState,
    private val onOpenApp: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val restartOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val query: androidx.compose.runtime.MutableState<String>,
    private val searching: androidx.compose.runtime.MutableState<Boolean>,
) : (SettingsIndex.Entry) -> Unit {
    override fun invoke(entry: SettingsIndex.Entry) {
        // The entry goes last, after the captured callbacks and state holders, matching
        // openFound's parameter order.
        openFound(openPage, state, onOpenApp, onDismiss, restartOpen, query, searching, entry)
    }
}
