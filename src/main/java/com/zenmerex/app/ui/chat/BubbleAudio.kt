package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.player.PlayItem

/** Аудиовложение пузыря.
 *  [queue] — очередь воспроизведения, строится лениво, при запросе.
 *  [actions] — пункты меню с долгого тапа.
 *  [detail] — подпись под именем. */
class BubbleAudio(
    val item: PlayItem,
    val queue: () -> List<PlayItem>,
    val size: Long,
    val actions: List<MessageAction> = emptyList(),
    val enabled: Boolean = true,
    val detail: String? = null,
)
