package com.zenmerex.app.notify

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.QuestionSummary
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.people.Mentions
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Watches the client's sessions for what is worth telling and hands each finding to [onEvent] as
 * an [AgentEvent]: new and resolved permission requests, held peer messages, finished turns,
 * runtime issues and friends' messages. It keeps what was already told (request keys, the newest
 * row and reply told per session, the friends' rows told), so each thing is told once.
 * [AgentNotifier] turns the events into notifications.
 */
class AgentEventWatcher(
    private val prefs: AppPrefs,
    internal val client: HappierClient,
    private val latestRows: suspend (String, Int) -> List<RawMessage> = { sessionId, limit -> client.latestRows(sessionId, limit) },
    private val turnSettleMs: Long = 1200L,
    private val catchUpPauses: List<Long> = CATCH_UP_PAUSES,
    internal val onEvent: (AgentEvent) -> Unit,
) {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var jobs: List<Job> = emptyList()

    /** The last sessions snapshot compared against; null before the first. */
    internal var baseline: Map<String, SessionInfo>? = null
    /** The client's sessions-refresh count at the last snapshot; -1 before the first. */
    internal var refreshes: Int = -1
    /** "sessionId:requestId" (and "sessionId:peer:key") already told. */
    internal val notifiedRequests: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Per group chat, the newest seq through which a call for me has rung. */
    internal val rangThrough = ConcurrentHashMap<String, Long>()
    /** News younger than this is told normally after a list reload, not as a catch-up. */
    internal val catchUpFreshMs: Long = 60_000L
    /** Per session, the newest row ever told (kept across reads elsewhere). */
    internal val toldEver = ConcurrentHashMap<String, Long>()
    private val told = ConcurrentHashMap<String, Long>()
    private val toldReply = ConcurrentHashMap<String, Long>()
    /** Per people chat, the newest friend's row told. */
    private val friendsTold = ConcurrentHashMap<String, Long>()

    /** What a friend's chat has to tell: the new messages, and whether one of them calls me. */
    class FriendNews(val messages: List<People.Message>, val calling: Boolean)

    /** The agent's replies after the last told row, with where the turn stands. */
    internal class Turn(
        val replies: List<ChatItem.AgentText>,
        val peerTurn: Boolean,
        val turnStart: Long?,
        val newestRow: Long,
    )

    fun start() {
        stop()
        val unread = Ref.ObjectRef<Map<String, Int>>().apply { element = emptyMap() }
        jobs = listOf(
            scope.launch { client.sessions.map { it to null as String? }.collect(SessionsCollector(this@AgentEventWatcher)) },
            scope.launch {
                client.sessions.map { m -> m.filterValues(People::isChat).mapValues { (_, s) -> unreadOf(s) } }
                    .collect(ReadElsewhereCollector(unread, this@AgentEventWatcher))
            },
            scope.launch { client.messageChanges.removed.collect(RemovedCollector(this@AgentEventWatcher)) },
        )
    }

    fun stop() {
        jobs.forEach { it.cancel() }
        jobs = emptyList()
        baseline = null
        refreshes = -1
    }

    private fun unreadOf(s: SessionInfo): Int =
        (s.seq - (s.lastViewedSessionSeq ?: -1L)).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()

    // ---- sessions ----------------------------------------------------------------------------

    /** Whether the session's chat is seen right now. */
    internal fun onScreen(sessionId: String): Boolean = ForegroundChat.isSessionVisible(sessionId)

    /** When the session last had news. */
    internal fun newsAt(s: SessionInfo): Long = s.updatedAt

    /**
     * Compares one session with its previous state and tells what is new. [caughtUp] marks news
     * that arrived while the list was away, told quietly.
     */
    internal fun onSession(old: SessionInfo?, s: SessionInfo, caughtUp: Boolean) {
        // Permission requests: new ones are told once, gone ones are resolved.
        val now = s.permissionRequests.map { it.id }.toSet()
        for (req in s.permissionRequests) {
            if (notifiedRequests.add("${s.id}:${req.id}")) {
                val described = if (QuestionSummary.isTool(req.tool)) QuestionSummary.describe(req.arguments)
                else ChatNormalizer.describeTool(req.tool, req.arguments).let { (title, detail) -> title to detail.orEmpty() }
                onEvent(AgentEvent.Request(s, req.id, req.tool, described))
            }
        }
        for (req in old?.permissionRequests.orEmpty()) {
            if (req.id !in now) {
                notifiedRequests.remove("${s.id}:${req.id}")
                onEvent(AgentEvent.Resolved(s, req.id))
            }
        }
        // Messages held from another chat wait for the person's word.
        for (held in PeerHolds.pending(s.agentState)) {
            if (notifiedRequests.add("${s.id}:peer:${held.key}")) {
                onEvent(AgentEvent.PeerHold(s, held.key, held.fromName ?: held.from, held.text ?: held.title.orEmpty()))
            }
        }
        if (old == null) return
        // A runtime issue that appeared.
        if (old.currentRuntimeIssue == null && s.currentRuntimeIssue != null) onEvent(AgentEvent.Issue(s))
        // A friend's chat that moved on.
        if (People.isChat(s)) {
            if (s.seq > old.seq) scope.launch { announceFriendMessage(s, old, onScreen(s.id)) }
            return
        }
        // A turn that ended.
        if (old.isWorking && !s.isWorking) {
            onEvent(AgentEvent.Done(s, failed = s.latestTurnStatus == "failed", caughtUp = caughtUp))
        }
    }

    // ---- friends' messages -------------------------------------------------------------------

    /** Counts news of [s] from [fromSeq]; an [unshown] chat gets [AgentEvent.Message]. */
    internal fun recordFriendMessage(s: SessionInfo, fromSeq: Long, unshown: Boolean) {
        friendsTold.putIfAbsent(s.id, fromSeq)
        if (unshown) onEvent(AgentEvent.Message(s))
    }

    /** The friends' messages of [sessionId] not told yet (newest last), marked as told. */
    internal suspend fun friendNewsToTell(sessionId: String): FriendNews {
        val s = client.sessions.value[sessionId]
        val me = client.me.value
        val since = listOfNotNull(friendsTold[sessionId], s?.lastViewedSessionSeq).maxOrNull() ?: -1L
        val fresh = People.messages(latestRows(sessionId, 50), me?.id)
            .filter { !it.mine && it.seq > since }
            .sortedBy { it.seq }
        fresh.lastOrNull()?.let { friendsTold[sessionId] = it.seq }
        val calling = fresh.any { m ->
            m.seq <= (rangThrough[sessionId] ?: -1L) || (me?.username != null && Mentions.mentions(m.text, me.username))
        }
        return FriendNews(fresh, calling)
    }

    /** The newest seq of a message in group chat [sessionId] that calls me, or null. */
    internal suspend fun callingMeNow(sessionId: String): Long? {
        val me = client.me.value ?: return null
        val login = me.username ?: return null
        val viewed = client.sessions.value[sessionId]?.lastViewedSessionSeq ?: -1L
        return People.messages(latestRows(sessionId, 50), me.id)
            .filter { !it.mine && it.seq > viewed && Mentions.mentions(it.text, login) }
            .maxOfOrNull { it.seq }
    }

    /** The chat's name for a notification: the group's, or the friend's. */
    internal fun friendName(s: SessionInfo, last: People.Message): String =
        if (People.isGroup(s)) People.chatName(s, client.me.value?.id, client.names.value)
        else last.fromName ?: People.chatName(s, client.me.value?.id, client.names.value)

    /** Who wrote [m], named in a group; null in a private chat. */
    internal fun friendAuthor(s: SessionInfo, m: People.Message): String? =
        if (!People.isGroup(s)) null
        else m.fromName ?: m.fromId?.let { client.names.value[it] } ?: "Участник"

    /** [m] as a thread line: "author: text" in a group, the text alone in a private chat. */
    internal fun friendLine(s: SessionInfo, m: People.Message): String =
        friendAuthor(s, m)?.let { "$it: ${m.text}" } ?: m.text

    /** The thread lines as the shade may show them. */
    internal fun shownLines(s: SessionInfo, lines: List<NotificationThreads.Line>): List<NotificationThreads.Line> =
        lines.map { it.copy(text = preview(s, it.text)) }

    /** The session was read elsewhere: what is outstanding for it is dropped. */
    internal fun readElsewhere(sessionId: String) {
        NotificationThreads.clear(sessionId)
        client.sessions.value[sessionId]?.let { friendsTold[sessionId] = it.seq }
    }

    /** [block], asked once more when the first answer fails or is empty. */
    internal suspend fun <T> askedAgain(block: suspend () -> T?): T? =
        runCatching { block() }.getOrNull() ?: runCatching { block() }.getOrNull()

    /** The row a reply in [sessionId] points at. */
    internal suspend fun answeredRow(sessionId: String, ref: ReplyRef): RawMessage? = findReplyTarget(client, sessionId, ref)

    // ---- agents' replies ---------------------------------------------------------------------

    internal fun toldSeq(sessionId: String): Long? = told[sessionId]

    internal fun toldReplySeq(sessionId: String): Long? = toldReply[sessionId]

    internal fun markTold(sessionId: String, seq: Long) {
        told[sessionId] = seq
        toldEver.merge(sessionId, seq) { a, b -> maxOf(a, b) }
    }

    internal fun markToldReply(sessionId: String, seq: Long) {
        toldReply[sessionId] = seq
    }

    /** Rows of [sessionId] before [beforeSeq], a page of [limit]. */
    internal suspend fun rowsBefore(sessionId: String, beforeSeq: Long, limit: Int): Pair<List<RawMessage>, Boolean> =
        loadRowsPage(client, sessionId, beforeSeq, limit)

    /**
     * The agent's finished replies in [s] after [told]. With [wait] the turn is given
     * turnSettleMs to settle first. A people chat where a peer wrote last is a peer's turn.
     */
    internal suspend fun freshReplies(s: SessionInfo, told: Long?, wait: Boolean): Turn {
        if (wait) delay(turnSettleMs)
        val rows = latestRows(s.id, 50)
        val items = ChatNormalizer.normalize(rows)
        val replies = items.filterIsInstance<ChatItem.AgentText>()
            .filter { !it.streaming && it.text.isNotBlank() && (it.seq ?: -1L) > (told ?: -1L) }
        val turnStart = items.filterIsInstance<ChatItem.User>().mapNotNull { it.seq }.maxOrNull()
        val peerTurn = People.isChat(s) && items.lastOrNull() !is ChatItem.AgentText
        return Turn(replies, peerTurn, turnStart, rows.maxOfOrNull { it.seq } ?: s.seq)
    }

    /** The session was read since the thread held [shown] reads, or up to [seq]. */
    internal fun readSince(s: SessionInfo, shown: Long, seq: Long): Boolean =
        NotificationThreads.readCount(s.id) != shown ||
            (client.sessions.value[s.id]?.lastViewedSessionSeq ?: -1L) >= seq

    /** The voice an assistant session speaks with; null for a plain agent session. */
    internal fun assistantVoice(s: SessionInfo): AssistantVoice? {
        if (!Assistants.isAssistant(s)) return null
        val settings = client.accountSettings.value
        return AssistantVoice(Assistants.nameOf(settings, s), Assistants.avatarOf(settings, s))
    }

    // ---- how to tell -------------------------------------------------------------------------

    /** While the app lock hides content, who an event is from; null when content may show. */
    internal fun lockedFrom(e: AgentEvent): String? {
        if (AppLock.current?.contentHidden() != true) return null
        val s = e.session
        return if (People.isChat(s)) People.chatName(s, client.me.value?.id, client.names.value)
        else Assistants.nameOf(client.accountSettings.value, s)
    }

    /** A locked notice that still needs the person's attention (a request, an issue, a failure). */
    internal fun lockedAttention(e: AgentEvent): Boolean =
        e is AgentEvent.Request || e is AgentEvent.PeerHold || e is AgentEvent.Issue || (e is AgentEvent.Done && e.failed)

    /** Whether the app is in front and readable, so a banner is shown instead of a notification. */
    internal fun inApp(s: SessionInfo): Boolean = ForegroundChat.isAppVisible() && ForegroundChat.canRead()

    /** The banner shown inside the app. */
    internal fun showInApp(s: SessionInfo, title: String, text: String, personId: String?, pack: String?) {
        InAppBanners.show(
            InAppBanners.Banner(s.id, NotifyCategory.of(s, client.accountSettings.value), title, preview(s, text), personId, pack),
        )
    }

    /** Whether the session's news rings: only with [sound], outside the quiet time. */
    internal fun ringsNow(sessionId: String, sound: Boolean = true, roomIds: Boolean = sound): Boolean =
        (sound || roomIds) && !quietNow()

    /** The person asked for quiet until a time still ahead. */
    internal fun quietNow(): Boolean = prefs.presenceQuietUntil() > System.currentTimeMillis()

    /** A session told without sound: quiet time, or a chat that is seen. */
    internal fun quietFor(s: SessionInfo): Boolean = quietNow() || onScreen(s.id)

    /** [text] as a notification may show it: hidden while the app lock hides content. */
    internal fun preview(text: String): String =
        if (AppLock.current?.contentHidden() == true) "Новое сообщение" else text.take(PREVIEW_CHARS)

    internal fun preview(s: SessionInfo, text: String): String = preview(text)

    companion object {
        /** Pauses between the reads that catch up on news after the list comes back. */
        val CATCH_UP_PAUSES: List<Long> = listOf(2_000L, 5_000L, 15_000L)

        private const val PREVIEW_CHARS = 400

        /** Title and text of a runtime issue's notice. */
        fun issueText(s: SessionInfo, continues: Boolean): Pair<String, String> {
            val message = s.currentRuntimeIssue?.get("message").str ?: "Агент остановился"
            return s.title to (if (continues) "$message. Продолжит сам, когда сможет" else message)
        }

        /** Title and text of a finished turn's notice. */
        fun doneText(s: SessionInfo, failed: Boolean, last: ChatItem.AgentText?): Pair<String, String> =
            s.title to when {
                failed -> "Завершилось с ошибкой"
                else -> assistantLine(last) ?: "Готово"
            }

        /** The reply's text as a line, or null when it has none. */
        fun assistantLine(line: ChatItem.AgentText?): String? = line?.text?.trim()?.takeIf { it.isNotEmpty() }
    }
}
