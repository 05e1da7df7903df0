package com.zenmerex.app.ui.common

// Вид стекла и его название.
enum class GlassKind(
    val title: String,
) {
    /**
     * The title is the label shown for this glass kind.
     */
    Regular("Обычное"),
    Clear("Прозрачное"),
}
