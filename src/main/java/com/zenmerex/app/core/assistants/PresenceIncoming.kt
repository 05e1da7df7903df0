package com.zenmerex.app.core.assistants

/** Когда помощник может вызвать хозяина; неизвестный ключ даёт [Agreed]. */
enum class PresenceIncoming(val key: String, val title: String) {
  Off("off", "никогда"),
  Agreed("agreed", "по уговору");

  companion object {
    /** Виды плановых событий. */
    val PLAN_KINDS = setOf("at", "before", "due")

    /**
     * A null or unrecognised key falls back to Agreed, so only a stored "off" disables calls.
     */
    fun of(key: String?): PresenceIncoming = entries.firstOrNull { it.key == key } ?: Agreed
  }
}
