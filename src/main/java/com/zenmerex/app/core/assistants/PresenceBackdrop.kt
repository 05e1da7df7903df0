package com.zenmerex.app.core.assistants

/** Фон пространства помощников; неизвестный ключ даёт [Light]. */
enum class PresenceBackdrop(val key: String, val title: String) {
  Light("light", "Свет"),
  Clear("clear", "Без фона"),
  ;

  companion object {
    /**
     * A null or unknown key, e.g. "dark", gives Light.
     */
    fun of(key: String?): PresenceBackdrop =
      entries.firstOrNull { it.key == key } ?: Light
  }
}
