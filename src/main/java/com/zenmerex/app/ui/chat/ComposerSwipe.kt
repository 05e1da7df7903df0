package com.zenmerex.app.ui.chat

/** Drag callbacks for the composer sheet, gated by [canSwipe]. */
class ComposerSwipe(
    val canSwipe: () -> Boolean,
    val onDrag: (Float) -> Unit,
    val onDragEnd: (Float) -> Unit,
)
