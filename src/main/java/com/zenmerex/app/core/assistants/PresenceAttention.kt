package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.UnreadCounter
import com.zenmerex.app.notify.NotifyPolicy

/** Внимание, которое помощник ждёт от хозяина, с коротким текстом для плитки. */
enum class PresenceAttention(val label: String) {
  Question("В чате есть вопрос"),
  HeldMessage("Нужно решение по сообщению"),
  Failure("В чате есть ошибка"),

  /** Непрочитанное по [UnreadCounter] или новое в ленте помощников. */
  New("Есть новое · посмотреть"),
  ;

  companion object {
    /**
     * Внимание для каждого помощника, чьи уведомления не заглушены, по модели
     * [InboxModel.build]. Помощники без внимания в результат не попадают.
     */
    fun of(
      assistants: List<Assistants.Assistant>,
      sessions: Map<String, SessionInfo>,
      feed: List<InboxFeed.Item>,
      counts: Map<String, Int>,
      policy: NotifyPolicy,
      now: Long,
    ): Map<String, PresenceAttention> {
      val model = InboxModel.build(sessions, feed, now, counts = counts)
      val assistantFor = model.assistants.map { it.sessionId }.toSet()
      val decisions = model.decisions.associateBy { it.id }
      val failed = model.failures.map { it.session.id }.toSet()
      return assistants.mapNotNull { assistant ->
        val session = assistant.session
        // Muted sessions are left out entirely, even with a pending decision or failure.
        if (policy.muted(session.id)) return@mapNotNull null
        val decision = decisions[session.id]
        (when {
          // A decision outranks failures and new items; one that holds messages reads as
          // HeldMessage rather than Question.
          decision != null && InboxModel.heldMessages(decision).isNotEmpty() -> HeldMessage
          decision != null -> Question
          session.id in failed -> Failure
          // Either a positive unread check or a listing in the model's assistants is enough for
          // New.
          UnreadCounter.unread(session, counts) || session.id in assistantFor -> New
          else -> null
        })?.let { session.id to it }
      }.toMap()
    }
  }
}
