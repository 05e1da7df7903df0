package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Вложение из нескольких фото одной сеткой.
 *  [count] — число плиток.
 *  [width]/[height] — размеры первой картинки, если известны.
 *  [onOpen] и [actions] получают индекс плитки.
 *  [draw] — отрисовка плитки по тому же индексу. */
class BubblePhotos(
    val count: Int,
    val width: Int?,
    val height: Int?,
    val onOpen: (Int) -> Unit,
    val actions: (Int) -> List<MessageAction> = { emptyList() },
    val ownHeight: Boolean = false,
    val draw: @Composable (Int, Modifier) -> Unit,
)
