/*
 * Shows a transcript for one play item by giving TranscriptUnder a wrapper that lays out the body
 * it supplies.
 */
package com.zenmerex.app.ui.media

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.voice.VoiceTranscriber

@Composable
internal fun VoiceTranscript(transcriber: VoiceTranscriber, item: PlayItem, ink: Color) {
    TranscriptUnder(transcriber, item) { body ->
        Box(Modifier.padding(top = 6.dp, end = 4.dp), contentAlignment = Alignment.TopStart) {
            // The body is called with the caller's ink, inside a box padded 6dp above and 4dp at
            // the end.
            body(ink)
        }
    }
}
