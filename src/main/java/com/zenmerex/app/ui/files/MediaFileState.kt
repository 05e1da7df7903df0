package com.zenmerex.app.ui.files

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/**
 * Compose state for a media file that may still have to be fetched.
 */
class MediaFileState(initial: File?) {
    var file by mutableStateOf(initial)
    var loading by mutableStateOf(false)
    var failed by mutableStateOf(false)
    /**
     * A counter, not a flag: each [fetch] is a new ask, so an effect keyed on
     * it runs again, also after a failure.
     */
    internal var asked by mutableStateOf(0)

    fun fetch() {
        // Nothing new is asked while a file is present, and repeated calls during a load add
        // nothing.
        if (file != null || loading) return
        asked += 1
    }
}
