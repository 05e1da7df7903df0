package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.player.PlayItem

/**
 * A voice reply's player binding: the [PlayItem] it plays and the audio [queue] it plays
 * through, which defaults to just this [item].
 */
class BubbleVoice(
    val item: PlayItem,
    val queue: () -> List<PlayItem> = { listOf(item) },
    val actions: List<MessageAction> = emptyList(),
    val enabled: Boolean = true,
)
