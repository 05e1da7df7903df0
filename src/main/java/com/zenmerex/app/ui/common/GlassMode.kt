package com.zenmerex.app.ui.common

// Режим стекла и его название.
enum class GlassMode(
    val title: String,
) {
    /**
     * The title is the label shown for this glass mode.
     */
    Off("Выкл"),
    Frost("Размытие"),
    Liquid("Жидкое стекло"),
}
