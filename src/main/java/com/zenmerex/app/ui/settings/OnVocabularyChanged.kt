/*
 * Writes the STT vocabulary text to prefs and mirrors it in UI state.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.AppPrefs

suspend fun onVocabularyChanged(s: String, prefs: AppPrefs, vocab: MutableState<String>) {
    prefs.sttVocabulary = s; vocab.value = s
}
