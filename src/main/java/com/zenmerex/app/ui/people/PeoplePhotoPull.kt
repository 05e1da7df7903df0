package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

/** A [PhotoPull] tied to the composition's coroutine scope, starting fully open when [open] is set. */
@Composable
fun rememberPhotoPull(open: Boolean = false): PhotoPull {
    val coroutines = rememberCoroutineScope()
    // Keyed only on the scope, so later changes to open do not rebuild it.
    return remember(coroutines) { PhotoPull(coroutines, if (open) 1f else 0f) }
}
