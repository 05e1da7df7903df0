package com.zenmerex.app.core.model

import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.json.JsonObject

/**
 * Remote hold, read from `metadata.zenmerexHoldV1`:
 *
 *   `stop`  — the chat is stopped.
 *   `pause` — the chat is paused, optionally until [until].
 *
 * Absent as well as unknown version or malformed JSON is `null`.
 */
data class ChatHold(
  val kind: Kind,
  /** When the hold was set. */
  val at: Long,
  /** `owner` / `cli` / `deploy`; anything else is shown as the assistant. */
  val by: String,
  /** Pause deadline, epoch ms. */
  val until: Long?,
  val reason: String?,
) {
  /**
   * Russian status text for the hold: who stopped it, or until when it is paused
   * (minutes precision, in [zone]).
   */
  fun words(zone: ZoneId = ZoneId.systemDefault()): String = when (kind) {
    Kind.Stop -> "Остановлен " + when (by) {
      OWNER -> "вами"; "cli" -> "командой"; "deploy" -> "обновлением"; else -> "ассистентом"
    }
    // Seconds are dropped, not rounded, so 14:37:59 shows as 14:37.
    Kind.Pause -> until?.let {
      "На паузе до " + Instant.ofEpochMilli(it).atZone(zone).toLocalTime().withSecond(0).withNano(0)
    } ?: "На паузе"
  }

  /** [words] is exhaustive on this enum. */
  enum class Kind { Stop, Pause }

  companion object {
    const val OWNER = "owner"

    fun of(metadata: JsonObject?): ChatHold? {
      val h = metadata.get(META).obj ?: return null
      // Only version 1 is read; any other or missing `v` gives `null`.
      if (h["v"]?.long != 1L) return null           // чужая версия → ничего
      // Wire values are the lowercased enum names `stop` and `pause`, so renaming an entry changes
      // what is accepted.
      val kind = when (h["kind"]?.str) {
        Kind.Stop.name.lowercase() -> Kind.Stop
        Kind.Pause.name.lowercase() -> Kind.Pause
        else -> return null
      }
      // `at` and `by` are required, and a missing one gives `null`; a blank reason becomes `null`.
      return ChatHold(
        kind = kind,
        at = h["at"]?.long ?: return null,
        by = h["by"]?.str ?: return null,
        until = h["until"]?.long,
        reason = h["reason"]?.str?.takeIf { it.isNotBlank() },
      )
    }

    /** RPC method name. */
    const val RPC = "zenmerex.agents.hold"

    /** Metadata key of the hold. */
    const val META = "homeagentHoldV1"
  }
}
