/*
 * Maps each of two stand choices to a stored key and a display title, for lookup by key.
 */
package com.zenmerex.app.core.assistants

enum class PresenceStand(val key: String, val title: String) {
    Left("left", "где оставили"),

    Corner("corner", "в ближайшем углу");

    companion object {
        /** Неизвестный или пустой ключ даёт [Left]. */
        fun of(key: String?) = entries.firstOrNull { it.key == key } ?: Left
    }
}
