/*
 * Puts new text into the current draft, keeping every other field, and stores the result through
 * the same call AssistantContextDraftPersister uses.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.AssistantContext
import com.zenmerex.app.core.sync.HappierClient

/**
 * Подставляет полученный текст в текущий черновик и сохраняет его.
 */
internal class AssistantContextDraftSaver(
    private val draftState: MutableState<AssistantContext.Draft>,
    private val client: HappierClient,
    private val key: String,
    private val justSavedState: MutableState<Boolean>,
) {
    suspend operator fun invoke(advice: String) {
        // draftState.value is read at call time, so any earlier edits to other fields survive and
        // only text is replaced by advice.
        val next = draftState.value.copy(
            text = advice,
        )
        assistantContextSheetStore(client, key, draftState, justSavedState, next)
    }
}
