package com.zenmerex.app.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.zenmerex.app.ui.people.PeopleRecorder

/** Cancels a capture still in progress when the effect leaves composition. */
class MyVoiceRecordingDisposable(
    private val recorder: PeopleRecorder,
    private val recording: MutableState<*>,
) : DisposableEffectResult {
    override fun dispose() {
        // A non-null value marks a capture in progress; null means nothing to cancel.
        if (recording.value != null) recorder.cancel()
    }
}
