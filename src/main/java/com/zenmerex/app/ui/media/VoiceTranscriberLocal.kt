package com.zenmerex.app.ui.media

import androidx.compose.runtime.staticCompositionLocalOf
import com.zenmerex.app.core.voice.VoiceTranscriber

/**
 * Local transcriber so the per-row transcript UI can read state without each row owning a
 * [VoiceTranscriber] instance. Null when no transcriber is provided.
 */
val LocalVoiceTranscriber = staticCompositionLocalOf<VoiceTranscriber?> { null }
