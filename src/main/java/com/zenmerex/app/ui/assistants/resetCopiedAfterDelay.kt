/*
 * Turns a true copied flag back to false after 1500 ms; a flag that is already false returns at
 * once.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetCopiedAfterDelay(copied: MutableState<Boolean>) {
    if (copied.value) {
        delay(1500)
        copied.value = false
    }
}
