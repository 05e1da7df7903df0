package com.zenmerex.app.ui.media

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.ui.chat.MessageAction

// Content of an audio card: a voice-message row or a music row, by the item's kind.
@Composable
internal fun audioCardContent(
    item: PlayItem,
    queue: () -> List<PlayItem>,
    actions: List<MessageAction>,
    detail: String?,
) {
    // Both rows share this onSurface tint.
    val tint = MaterialTheme.colorScheme.onSurface
    Box(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Only Voice gets the voice row; any other PlayKind, including new ones, renders as
        // MusicRow.
        if (item.kind == PlayKind.Voice) {
            VoiceMessageRow(item, queue, false, tint, actions = actions)
        } else {
            // Only the music row receives the detail line.
            MusicRow(item, queue, false, tint, detail, actions = actions)
        }
    }
}
