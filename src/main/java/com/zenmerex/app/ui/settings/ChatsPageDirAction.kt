package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.AppPrefs

/** Persist the upload directory and reflect it in state. */
class ChatsPageDirAction(
    private val prefs: AppPrefs,
    private val dir: MutableState<String>,
) {
    suspend operator fun invoke(s: String) {
        // Saved first, so the state changes only if the uploadDir write returns normally.
        prefs.uploadDir = s
        dir.value = s
    }
}
