package com.zenmerex.app.core.assistants

/** Вид присутствия помощника на экране телефона. */
enum class PresenceLayout(val key: String, val title: String) {
    Pill("pill", "Таблетка"),
    Face("face", "Мордочка"),
    Comm("comm", "В рамке"),
    Radio("radio", "В кружке"),
    ;

    /**
     * Lookup compares the stored key, not the name or title; a null or unknown key gives the
     * default.
     */
    companion object {
        /** Вид по ключу, иначе [default]. */
        fun of(key: String?, default: PresenceLayout = Pill): PresenceLayout =
            PresenceLayout.entries.firstOrNull { it.key == key } ?: default
    }
}
