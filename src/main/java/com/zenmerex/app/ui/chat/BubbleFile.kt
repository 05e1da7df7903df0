package com.zenmerex.app.ui.chat

/** Обычный файл — карточка с именем и размером.
 *  [onSave] и [onReveal] необязательны; [onOpen] вызывается по тапу.
 *  [actions] — пункты меню с долгого тапа.
 *  [detail] — подпись под именем. */
class BubbleFile(
    val name: String,
    val size: Long,
    val busy: Boolean = false,
    val saved: Boolean = false,
    val onSave: (() -> Unit)? = null,
    val onReveal: (() -> Unit)? = null,
    val onOpen: () -> Unit = {},
    val actions: List<MessageAction> = emptyList(),
    val detail: String? = null,
    /** Файла не оказалось на диске. */
    val missing: Boolean = false,
)
