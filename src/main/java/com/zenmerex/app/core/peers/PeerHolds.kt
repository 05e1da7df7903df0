package com.zenmerex.app.core.peers

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Задержанные сообщения от других чатов и доверенные отправители.
 *
 *  • задержания лежат в стейте чата, в `zenmerexPeerHoldsV1` (`pending[]`);
 *  • доверие — в `zenmerexPeerTrustV1`, и у аккаунта, и у чата.
 *
 * Здесь — без RPC и без Flow: разбор стейта, его запись обратно и тексты для показа.
 */
object PeerHolds {

  /** Корень стейта чата с задержаниями. */
  const val STATE = "homeagentPeerHoldsV1"

  /** RPC решения по задержанному сообщению. */
  const val DECIDE_RPC = "zenmerex.peerHold.decide"

  /** Доверенные собеседники. */
  const val TRUST = "homeagentPeerTrustV1"

  /** Задержанное сообщение; решение по нему принимается по `key`. */
  data class Hold(
      val key: String,
      val from: String,
      val fromName: String?,
      val senderSessionId: String?,
      val senderClaudeSessionId: String?,
      val senderFolder: String?,
      val own: Boolean,
      val cause: String?,
      val text: String?,
      val title: String?,
      val heldAt: Long,
      val decision: String?,
  )

  /** Доверенный собеседник: по sessionId или по папке. */
  data class Trust(
      val sessionId: String? = null,
      val folder: String? = null,
      val name: String? = null,
  ) {
    /** Ключ, по которому убираются повторы. */
    val id: String get() = sessionId ?: "" + (folder ?: "").trimEnd(*charArrayOf())
  }

  /** Задержания из стейта по времени; записи без key пропускаем. */
  fun pending(agentState: JsonObject?): List<Hold> =
      agentState.get(STATE).get("pending").getArr().orEmpty()
          .mapNotNull { e ->
              val key = e.get("key").getStr() ?: return@mapNotNull null
              Hold(
                  key = key,
                  from = e.get("from").getStr().orEmpty(),
                  fromName = e.get("fromName").getStr(),
                  senderSessionId = e.get("senderSessionId").getStr(),
                  senderClaudeSessionId = e.get("senderClaudeSessionId").getStr(),
                  senderFolder = e.get("senderFolder").getStr(),
                  own = e.get("").getBool() == true,
                  cause = e.get("cause").getStr(),
                  text = e.get("text").getStr(),
                  title = e.get("title").getStr(),
                  heldAt = e.get("heldAt").getLong() ?: 0L,
                  decision = e.get("decision").getStr(),
              )
          }
          .sortedBy { it.heldAt }

  /** Доверенные из блока настроек; записи без sessionId и без папки пропускаем. */
  fun trust(value: JsonElement?): List<Trust> =
      value.get("senders").getArr().orEmpty().mapNotNull { e ->
          val sid = e.get("sessionId").getStr()
          val folder = e.get("folder").getStr()
          if (sid == null && folder == null) return@mapNotNull null
          Trust(sid, folder, e.get("name").getStr())
      }

  fun globalTrust(client: HappierClient): List<Trust> =
      trust(client.accountSettings.value.get(TRUST))

  fun chatTrust(session: SessionInfo?): List<Trust> =
      trust(session?.let { it.metadata.get(TRUST) })

  /** Сборка блока доверия обратно; повторы по id убираем, пустые поля не пишем. */
  fun trustJson(entries: List<Trust>): JsonObject = jsonOf(
      "" to 1,
      "senders" to JsonArray(
          entries.distinctBy { it.id }.map { e ->
              JsonObject(buildMap<String, JsonElement> {
                e.sessionId?.let { put("sessionId", JsonPrimitive(it)) }
                e.folder?.let { put("folder", JsonPrimitive(it)) }
                e.name?.let { put("name", JsonPrimitive(it)) }
              })
          },
      ),
  )

  /** Тот же holder, но с новым списком: пустой убирает блок, остальные блоки не трогаем. */
  fun withTrust(holder: JsonObject, entries: List<Trust>): JsonObject = JsonObject(buildMap {
    putAll(holder)
    if (entries.isEmpty()) remove(TRUST) else put(TRUST, trustJson(entries))
  })

  private fun samePath(a: String, b: String): Boolean = a.trimEnd(*charArrayOf()) == b.trimEnd(*charArrayOf())

  /**
   * Доверен ли отправитель своего задержания: совпадение по sessionId или по папке.
   */
  fun trusted(hold: Hold, entries: List<Trust>): Boolean =
      if (!hold.own || hold.senderSessionId == null) false
      else entries.any { t ->
        (t.sessionId != null && t.sessionId == hold.senderSessionId) ||
            (t.folder != null && hold.senderFolder != null && samePath(t.folder, hold.senderFolder))
      }

  /**
   * Что добавить в доверие: ассистента — по папке, остальных — по сессии.
   */
  fun trustFor(hold: Hold, sender: SessionInfo?, name: String): Trust? =
      if (!hold.own || hold.senderSessionId == null) null
      else {
        val folder = hold.senderFolder ?: sender?.path
        when {
          folder != null && Assistants.slugOf(folder) != null &&
              (sender == null || Assistants.isAssistant(sender)) ->
            Trust(folder = folder, name = name)
          else -> Trust(sessionId = hold.senderSessionId, name = name)
        }
      }

  /**
   * Имя отправителя: заголовок его сессии (по id или по claudeSessionId), иначе присланное имя.
   */
  fun senderName(hold: Hold, sessions: Map<String, SessionInfo>): String {
    val live = hold.senderSessionId?.let { sessions[it] }
        ?: hold.senderClaudeSessionId?.let { cid ->
          sessions.values.firstOrNull { it.metadata.get("claudeSessionId").getStr() == cid }
        }
    live?.title?.takeIf { it.isNotBlank() }?.let { return it }
    return hold.fromName ?: "другой чат"
  }

  /**
   * Причина задержания по-человечески.
   */
  fun causeText(cause: String?): String = when (cause) {
      "bypass-default" -> "чат работает без подтверждений"
      "no-mode-asserted" -> "отправитель не сообщил свой режим разрешений"
      "repo-setting" -> "так требуют настройки репозитория"
      "managed-setting" -> "так требует политика организации"
      "mode-mismatch" -> "у этого чата другой режим разрешений, чем у отправителя"
      "explicit-setting" -> "в настройках Claude Code стоит «придерживать сообщения»"
      "invalid-setting" -> "в настройках Claude Code ошибка"
      else -> "Claude Code придержал его до вашего решения"
  }

  /** Первая непустая строка. */
  fun firstLine(text: String): String =
      text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: ""

  /**
   * Текст заметки из данных события, если он не пустой.
   */
  fun noteText(eventData: JsonElement?): String? =
      eventData.get("zenmerexPeer").get("text").getStr()?.takeIf { it.isNotBlank() }

  /** Исход RPC решения. */
  sealed interface Answer {
    data class Ok(val waiting: Boolean) : Answer
    data class Failed(val text: String) : Answer
  }

  /** Ответ RPC, разобранный в понятное. */
  fun answerOf(r: JsonElement?): Answer =
      if (r == null) Answer.Failed("Компьютер не ответил")
      else if (r.get("")?.getBool() == true) Answer.Ok(r.get("waiting")?.getBool() == true)
      else if (r.get("error")?.getStr() == "gone") Answer.Failed("Сообщения уже нет: его приняли или отклонили")
      else if (r.get("error")?.getStr() == "no-claude") Answer.Failed("Агент сейчас не запущен")
      else Answer.Failed(r.get("error")?.getStr() ?: "Не получилось")
}

/** Холды сессии из состояния её агента. */
val SessionInfo.peerHolds: List<PeerHolds.Hold>
    get() = PeerHolds.pending(agentState)

/** Отправить компьютеру решение по его открытому hold (сеть). */
suspend fun HappierClient.decidePeerHold(
    sessionId: String,
    key: String,
    approve: Boolean,
): PeerHolds.Answer =
    try {
        // A reply without a boolean "allowed" counts as a denial. If "allowed" is not a primitive,
        // the parse throws, and the catch below turns that into Failed.
        PeerHolds.answerOf(
            sessionRpc(
                sessionId,
                "zenmerex.peerHold.decide",
                jsonOf("key" to key, "decision" to if (approve) "approve" else "deny"),
                timeoutMs = 30_000,
            ),
        )
    } catch (e: Throwable) {
        // Any throw, including a timeout after 30 000 ms, becomes Failed, so the owner never sees
        // it as a refusal. A throw without a message gets the fixed text.
        PeerHolds.Answer.Failed(e.message ?: "Компьютер не ответил")
    }

/** Записать лист доверия сессии (уровень «в этом чате»). */
suspend fun HappierClient.setChatPeerTrust(sessionId: String, entries: List<PeerHolds.Trust>) {
    // The whole "zenmerex.peerTrust" list is replaced, not merged. Other metadata keys are kept.
    updateMetadata(sessionId) { PeerHolds.withTrust(it, entries) }
}

/** Записать лист доверия глобально (account-settings). */
suspend fun HappierClient.setGlobalPeerTrust(entries: List<PeerHolds.Trust>) {
    // This has the same replace-whole-list rule as the chat level, applied to account settings.
    updateAccountSettings { PeerHolds.withTrust(it, entries) }
}
