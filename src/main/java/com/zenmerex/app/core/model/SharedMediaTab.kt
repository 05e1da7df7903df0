/*
 * Shared-media tabs, each carrying its Russian display title.
 */
package com.zenmerex.app.core.model

enum class SharedMediaTab(val title: String) {
    Media("Медиа"),
    Files("Файлы"),
    Music("Музыка"),
    Voice("Голосовые"),
    Links("Ссылки"),
    Gif("GIF"),
}
