package com.zenmerex.app.core.inbox

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.ChatStatus
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.StatusView
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.sync.UnreadCounter

/**
 * Входящие, разложенные по разделам: чаты, ждущие решения (запросы разрешений и задержанные
 * сообщения), неудачи, которые человек не скрыл, непрочитанное от ассистентов и лента событий.
 */
class InboxModel(
    /** Чаты, где ждут ответа человека, самые давние первыми. */
    val decisions: List<SessionInfo>,
    /** Неудачные чаты, кроме скрытых, свежие первыми. */
    val failures: List<Failure>,
    /** Непрочитанное от ассистентов: по записи на чат. */
    val assistants: List<InboxFeed.Item>,
    /** Лента событий без отложенных, свежие первыми; пусто, если канал выключен. */
    val feed: List<InboxFeed.Item>,
    /** Сколько неудач скрыто. */
    val hiddenFailures: Int,
) {
    /** Неудача чата; [key] отличает эту неудачу от следующей того же чата. */
    data class Failure(val session: SessionInfo, val key: String, val text: String?)

    /** Что показывает вкладка. */
    data class TabView(
        val decisions: List<SessionInfo>,
        val failures: List<Failure>,
        val feed: List<InboxFeed.Item>,
    ) {
        val isEmpty: Boolean get() = decisions.isEmpty() && failures.isEmpty() && feed.isEmpty()
    }

    /** Всё, кроме непрочитанного от ассистентов. */
    val all: TabView get() = TabView(decisions, failures, feed)

    /** Сколько требует внимания: решения, неудачи и непрочитанное в ленте. */
    val count: Int get() = decisions.size + failures.size + feed.count { it.readAt == null && !it.resolved }

    companion object {
        /**
         * Собирает модель. [hidden] — id чата → ключ скрытой неудачи (скрыта только эта неудача);
         * [shown] — показывать ли ленту событий; [status] — статус чата, без него неудачей
         * считается ошибка рантайма или ход «failed»; [counts] — счётчики непрочитанного.
         */
        fun build(
            sessions: Map<String, SessionInfo>,
            feed: List<InboxFeed.Item>,
            now: Long,
            hidden: Map<String, String> = emptyMap(),
            shown: Boolean = true,
            status: ((SessionInfo) -> StatusView)? = null,
            counts: Map<String, Int> = emptyMap(),
        ): InboxModel {
            val live = sessions.values.filter { !it.inArchive }
            val decisions = live
                .filter { it.awaitsAnswer || heldMessages(it).isNotEmpty() }
                .sortedBy { s -> s.permissionRequests.minOfOrNull { it.createdAt } ?: s.updatedAt }
            val decided = decisions.map { it.id }.toSet()
            val failed = live.filter { s ->
                s.id !in decided && (status?.invoke(s)?.status == ChatStatus.Failed ||
                    status == null && (s.currentRuntimeIssue != null || s.latestTurnStatus == "failed"))
            }.map { Failure(it, failureKey(it), it.currentRuntimeIssue?.get("message")?.str) }
            val failures = failed.filter { hidden[it.session.id] != it.key }.sortedByDescending { it.session.updatedAt }
            // Записи ленты от ассистентов, ещё не прочитанные: по одной, самой свежей, на чат.
            val visible = feed.filter { (it.snoozedUntil ?: 0L) <= now }.sortedByDescending { it.at }
            val assistants = visible
                .filter { it.readAt == null && it.sessionId.isNotEmpty() }
                .filter { item ->
                    val s = sessions[item.sessionId] ?: return@filter false
                    Assistants.isAssistant(s) && UnreadCounter.unread(s, counts)
                }
                .distinctBy { it.sessionId }
            return InboxModel(
                decisions = decisions,
                failures = failures,
                assistants = assistants,
                feed = if (shown) visible else emptyList(),
                hiddenFailures = failed.size - failures.size,
            )
        }

        /** Задержанные сообщения других чатов, по которым ещё нет решения. */
        fun heldMessages(session: SessionInfo): List<PeerHolds.Hold> =
            PeerHolds.pending(session.agentState).filter { it.decision == null }

        /** Ключ неудачи: её время, а без него — время последнего хода. */
        internal fun failureKey(s: SessionInfo): String =
            s.currentRuntimeIssue?.get("occurredAt")?.long?.let { "issue:$it" }
                ?: "turn:${s.latestTurnStatusObservedAt ?: s.updatedAt}"
    }
}
