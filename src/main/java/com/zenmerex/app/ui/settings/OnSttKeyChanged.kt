/*
 * Saves the STT key to prefs and UI state, then increments checkNow to signal a change.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.AppPrefs

suspend fun onSttKeyChanged(s: String, prefs: AppPrefs, sttKey: MutableState<String>, checkNow: MutableState<Int>) {
    prefs.sttApiKey = s; sttKey.value = s; checkNow.value++
}
