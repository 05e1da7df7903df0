package com.zenmerex.app.ui.people

import com.zenmerex.app.core.people.SavedFiles
import kotlinx.coroutines.CoroutineScope

// Prunes the saved files once, asking the picker whether each one still exists.
private class PruneSavedFiles(
    private val files: SavedFiles,
    private val picker: PeoplePicker,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // pruneOnce gets the picker's existence check to decide each saved entry.
        files.pruneOnce { picker.savedExists(it) }
    }
}
