package com.zenmerex.app.ui.achievements

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.achievements.AchievementView

/**
 * «Поделиться» closes the sheet only when the share succeeded; either way
 * the sharing flag is cleared afterwards.
 */
suspend fun shareAndDismiss(
    share: suspend (AchievementView) -> Unit,
    view: AchievementView,
    onDismiss: () -> Unit,
    sharing: MutableState<Boolean>,
) {
    runCatching { share(view) }
        .onSuccess { onDismiss() }
    // Runs after success or failure because runCatching swallows the error, so a failed share
    // leaves the sheet open.
    sharing.value = false
}
