package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.relocation.BringIntoViewRequester

// Scrolls the editing window into view.
internal suspend fun assistantMainBringIntoView(window: BringIntoViewRequester) {
    // Suspends until the scroll finishes, so callers wait before continuing.
    window.bringIntoView()
}
