/*
 * Turns a pending character-edit request in the settings state into one editCharacter call.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Consumes a pending request to edit the character, if any.
internal suspend fun assistantMainAskEffect(
    state: AssistantSettingsState,
    character: String?,
    draft: CharacterDraft,
    isInline: Boolean,
    scope: CoroutineScope,
    window: BringIntoViewRequester,
    sheet: MutableState<Boolean>
) {
    // With no character, the request stays pending.
    if (state.askCharacter && character != null) {
        // Cleared first so that running this again does not start the same edit twice.
        state.askCharacter = false
        editCharacter(character, draft, isInline, scope, window, sheet)
    }
}
