package com.zenmerex.app.ui.chat

/** Положение пузыря в серии соседних сообщений: [top] и [bottom]. */
data class BubbleGroup(val top: Boolean = false, val bottom: Boolean = false)
