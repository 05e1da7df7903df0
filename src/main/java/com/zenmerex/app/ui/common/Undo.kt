package com.zenmerex.app.ui.common

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Сообщение с действием отмены: [text] - текст, [action] - название действия,
 * [run] - что выполнить, [icon] - необязательная иконка.
 */
class Undo(
    val text: String,
    val action: String,
    val run: () -> Unit,
    val icon: ImageVector? = null,
)
