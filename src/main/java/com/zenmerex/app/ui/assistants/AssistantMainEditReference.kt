/*
 * Holds the arguments for editCharacter in an object usable as a no-argument callback. Each invoke
 * starts editing the same character with the same draft, layout flag, scope, scroll requester and
 * sheet state.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Callback that starts editing the given character.
internal class AssistantMainEditReference(
    private val character: String,
    private val draft: CharacterDraft,
    private val isInline: Boolean,
    private val scope: CoroutineScope,
    private val window: BringIntoViewRequester,
    private val sheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        editCharacter(character, draft, isInline, scope, window, sheet)
    }
}
