/*
 * Holds one viewer page's state. The first six fields are Compose state, so a composition reading
 * them recomposes when they change, while toggle, lease and invalidatedAttempt are plain fields
 * that trigger nothing.
 */
package com.zenmerex.app.ui.files

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.contracts.MediaLease
import java.io.File

// The state of one page in the viewer
internal class ViewerPage(initial: File?) {
    var file by mutableStateOf<File?>(initial)
    var progress by mutableFloatStateOf(0f)
    var error by mutableStateOf<String?>(null)
    var attempt by mutableIntStateOf(0)
    var reload by mutableIntStateOf(0)

    var missing by mutableStateOf(false)

    var toggle: (() -> Unit)? = null

    var lease: MediaLease? = null

    var invalidatedAttempt = 0

}
