package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

// Opens the character sheet when not shown inline, and closes it once the layout switches to inline.
internal suspend fun assistantMainSheetEffect(
    isInline: Boolean,
    draft: CharacterDraft,
    sheet: MutableState<Boolean>
) {
    // The sheet opens only while a draft exists outside the inline layout.
    if (!isInline && draft.text != null) {
        sheet.value = true
        return
    }
    // Only an open sheet with a draft is closed; without a draft it is left alone.
    if (isInline && sheet.value && draft.text != null) {
        sheet.value = false
    }
}
