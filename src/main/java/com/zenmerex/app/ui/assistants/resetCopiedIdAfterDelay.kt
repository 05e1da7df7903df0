/*
 * Turns a true copied-id flag back to false after 1500 ms; a false flag returns at once without
 * waiting.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetCopiedIdAfterDelay(copiedId: MutableState<Boolean>) {
    if (copiedId.value) {
        delay(1500)
        copiedId.value = false
    }
}
