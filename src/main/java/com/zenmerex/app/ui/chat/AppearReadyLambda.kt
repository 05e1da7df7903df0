package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import com.zenmerex.app.core.sync.Transcript
import kotlinx.coroutines.CoroutineScope

/**
 * Entry-animation gate: once the transcript is loaded, waits one frame and
 * marks the screen ready to appear.
 */
internal class AppearReadyLambda(
    private val transcriptDelegate: State<Transcript>,
    private val appearReadyDelegate: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Until the transcript is loaded, the flag stays unset. This effect never sets it back to
        // false.
        if (!transcriptDelegate.value.loaded) return
        // Suspends until the next frame so loaded content is composed before appearing.
        withFrameNanos {}
        appearReadyDelegate.value = true
    }
}
