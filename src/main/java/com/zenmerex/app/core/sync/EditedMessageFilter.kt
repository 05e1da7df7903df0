package com.zenmerex.app.core.sync

import com.zenmerex.app.core.people.MessageChanges

// A preview client treats every edit as visible; otherwise the edit is read back.
suspend fun HappierClient.isEditedVisible(e: MessageChanges.Edited): Boolean {
    // Checked first so a preview client never performs the read.
    if (isPreview()) return true
    return readEdited(e)
}
