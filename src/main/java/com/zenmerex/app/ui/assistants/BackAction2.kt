/*
 * Holds back's arguments and runs back on each invoke, so the back step can be handed out as a
 * plain () -> Unit.
 */
package com.zenmerex.app.ui.assistants

private class BackAction2(
    private val layout: WindowShape,
    private val rights: RightsNavigation,
    private val startPage: AssistantPage,
    private val state: AssistantSettingsState,
    private val onDismiss: () -> Unit,
    private val query: androidx.compose.runtime.MutableState<String>,
    private val searching: androidx.compose.runtime.MutableState<Boolean>,
    private val page: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Passing the holders rather than their values lets any change back makes reach every
        // other reader of them.
        back(layout, rights, startPage, state, onDismiss, query, searching, page)
    }
}
