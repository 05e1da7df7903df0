package com.zenmerex.app.core.player

/** State of the music queue as shown by the playlist panes. */
data class MusicQueueState(
    val items: List<PlayItem> = emptyList(),
    val order: MusicOrder = MusicOrder.NewestFirst,
    val repeat: MusicRepeat = MusicRepeat.Off,
    val shuffle: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
)
