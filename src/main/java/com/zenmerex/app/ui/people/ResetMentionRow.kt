package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

// Puts the ↑/↓ mention cursor back on the first row.
internal suspend fun resetMentionRow(mentionRow: MutableState<Int>) {
    // Index 0 is valid for any non-empty candidate list, so the cursor never points past a new
    // list.
    mentionRow.value = 0
}
