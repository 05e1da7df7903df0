/*
 * Suspends until state.show finishes for the tab kind and profile flag fixed at construction.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SharedMediaTab

internal class ChatSharedMediaShowKind(
    private val state: SharedMediaViewState,
    private val kind: SharedMediaTab,
    private val profile: Boolean,
) {
    suspend operator fun invoke() = state.show(kind, profile)
}
