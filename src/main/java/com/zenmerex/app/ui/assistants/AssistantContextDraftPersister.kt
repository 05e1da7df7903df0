/*
 * Hands a complete draft, unchanged, to assistantContextSheetStore along with the client, key and
 * both shared states.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.AssistantContext
import com.zenmerex.app.core.sync.HappierClient

/** Сохраняет переданный черновик как есть. */
internal class AssistantContextDraftPersister(
    private val client: HappierClient,
    private val key: String,
    private val draftState: MutableState<AssistantContext.Draft>,
    private val justSavedState: MutableState<Boolean>,
) {
    /**
     * Unlike AssistantContextDraftSaver, nothing is merged from draftState.value first, so the
     * caller must supply every field of the draft.
     */
    suspend operator fun invoke(next: AssistantContext.Draft) {
        assistantContextSheetStore(client, key, draftState, justSavedState, next)
    }
}
