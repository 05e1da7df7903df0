package com.zenmerex.app.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 *  Держит машину и свежий статус по голосовым моделям; счётчик [reload]
 *  растёт при каждом обновлении статуса через [update].
 */
private class SpeechModels<S> {
    var machine: String? by mutableStateOf<String?>(null)
    var status: S? by mutableStateOf<S?>(null)
    var reload by mutableStateOf(0)

    fun update(next: S) {
        status = next
        // Bumped even when next equals the current status, which alone would not notify state
        // readers.
        reload++
    }
}
