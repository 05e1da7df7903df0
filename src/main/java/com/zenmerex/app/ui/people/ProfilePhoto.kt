package com.zenmerex.app.ui.people

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** State of the profile photo: a busy flag, the note shown and the photo chooser. */
class ProfilePhoto(startNote: Pair<String, Boolean>?) {
    var busy by mutableStateOf(false)
    var note by mutableStateOf(startNote)

    /** Opens the chooser; does nothing while none is set. */
    fun open() {
        choice?.open?.invoke()
    }

    /**
     * Internal, so only this module attaches or clears the chooser.
     */
    internal var choice: PhotoChoice? = null
}
