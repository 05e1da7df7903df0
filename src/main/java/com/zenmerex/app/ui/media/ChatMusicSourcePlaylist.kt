package com.zenmerex.app.ui.media

import com.zenmerex.app.core.contracts.AccountRef
import com.zenmerex.app.core.contracts.ChatRef
import com.zenmerex.app.core.contracts.MessageAddress
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.ChatSharedMedia
import com.zenmerex.app.core.model.MessageFileContext
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.model.SharedMediaHistory
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleKeys
import com.zenmerex.app.core.player.MusicSource
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.player.PlayKind
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.files.playItemOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The music shared in one chat, as a playlist source. The playlist is rebuilt
 * from the transcript (and, for people chats, the media index) on demand.
 */
class ChatMusicSource(
    private val client: HappierClient,
    override val chat: ChatRef,
) : MusicSource {

    init {
        // The source only accepts a chat of the account the client is signed in with.
        require(chat.account == AccountRef.fromCredentials(client.creds))
    }

    private val transcript = client.transcript(chat.id)

    /** Pages older history in, unless the chat has become inaccessible. */
    private val history = SharedMediaHistory(
        transcript = transcript,
        deletedUpTo = { People.deleted(client.accountSettings.value)[chat.id]?.upTo ?: 0L },
        loadOlder = {
            if (!accessible()) error("Чат недоступен")
            client.loadOlder(chat.id)
        },
    )

    /** The media catalogue from the last build; reset when the chat is inaccessible. */
    private var previous: ChatSharedMedia? = null

    private fun accessible(): Boolean {
        // A chat with no session is treated as inaccessible.
        val s = client.sessions.value[chat.id] ?: return false
        return when {
            !People.isChat(s) -> true
            // A still-loading roster could hide an action — it favours nothing.
            client.me.value == null -> false
            else -> People.visibleChats(client.sessions.value.values, client.accountSettings.value)
                .any { it.id == chat.id }
        }
    }

    /** Resolves a row from the streaming transcript, else the local index. */
    private fun rowFor(chatFlag: Boolean, relayId: String?): RawMessage? {
        // A message without a relay id has no row to look up.
        relayId ?: return null
        return transcript.value.rows[relayId]
            ?: if (chatFlag) index.state.value.rows[relayId] else null
    }

    private fun hasLocal(chatFlag: Boolean, localId: String?): Boolean =
        transcript.value.rows.values.any { it.localId == localId } ||
            (chatFlag && index.state.value.rows.values.any { it.localId == localId })

    /** Builds the playlist off the main thread, one build at a time. */
    override suspend fun snapshot(): List<PlayItem> = withContext(Dispatchers.Default) {
        build()
    }

    private val build = Mutex()

    private val index = client.mediaIndex(chat.id)

    /**
     * One build at a time, so `previous` is never read or replaced by two builds at once.
     */
    private suspend fun build(): List<PlayItem> = build.withLock {
        if (!accessible()) {
            // Dropped so a later build, once access returns, does not start from a catalogue of a
            // chat that was hidden.
            previous = null
            emptyList()
        } else {
            // Captured so that callbacks run inside the build can check whether this build was
            // cancelled.
            val ctx = currentCoroutineContext()
            // The session can vanish between the access check and here; that yields an empty
            // playlist.
            val s = client.sessions.value[chat.id] ?: return@withLock emptyList()
            val chatFlag = People.isChat(s)
            // Chats also see the paginated mirror; agents never do.
            val messages = (if (chatFlag) {
                // On a relay id present in both maps, the transcript's row wins, because the
                // right-hand map of a plus overrides the left.
                index.state.value.rows + transcript.value.rows
            } else {
                transcript.value.rows
            }).values.toList()
            // Zero when this chat has no recorded deletions.
            val ver = client.messageChanges.versions.value[chat.id] ?: 0L
            // A message is gone once deleted, or once it no longer resolves to any row.
            val gone = { address: MessageAddress ->
                !accessible() || client.messageChanges.isGone(chat.id, address.relayId, address.localId) ||
                    (address.relayId != null && rowFor(chatFlag, address.relayId) == null &&
                        (address.localId == null || !hasLocal(chatFlag, address.localId)))
            }
            val contents: SessionMessageContents
            val media: ChatSharedMedia
            if (chatFlag) {
                val roster = client.peopleDirectory(s)
                val chatId = PeopleKeys.chatIdOf(s.metadata, roster)
                val rows = People.messages(messages, client.me.value?.id, roster, chatId)
                val shown = People.shownMessages(rows, chat.id, client.accountSettings.value)
                contents = SessionMessageContents.people(
                    chat = chat,
                    messages = shown,
                    nameOf = { it.fromName.orEmpty() },
                    mutationVersion = ver,
                    isGone = gone,
                    isUntrusted = { a -> rowFor(chatFlag, a.relayId)?.let { m ->
                        val sNow = client.sessions.value[chat.id]
                        // Read when the card is checked, not from the session captured above, so
                        // the verdict follows the current roster. The session may be null by then.
                        val rosterNow = client.peopleDirectory(sNow)
                        PeopleKeys.trust(
                            m, rosterNow, PeopleKeys.chatIdOf(sNow?.metadata, rosterNow),
                        ) == PeopleKeys.Trust.Bad
                    } ?: false },
                )
                // The last catalogue is handed back in. The check lets a cancelled snapshot stop
                // partway through a long build.
                media = ChatSharedMedia.people(contents, shown, previous) { ctx.ensureActive() }
            } else {
                val turns = ChatNormalizer.normalize(messages)
                // File paths resolve against the session's machine and its home directory.
                val machine = s.machineId
                // Null when the session has no machine or the machine is not known.
                val home = machine?.let { client.machines.value[it]?.homeDir }
                contents = SessionMessageContents.agent(
                    chat = chat,
                    context = MessageFileContext(machine, s.path, home),
                    items = turns,
                    rows = messages,
                    mutationVersion = ver,
                    isGone = gone,
                )
                media = ChatSharedMedia.agent(contents, turns) { ctx.ensureActive() }
            }
            // Stored only when the build got this far. A cancelled build leaves the earlier
            // catalogue in place.
            previous = media
            media.music.mapNotNull { m ->
                ctx.ensureActive()
                // Music with no attachment is dropped from the playlist.
                val a = m.attachment ?: return@mapNotNull null
                // Music whose attachment does not resolve to a target is dropped as well.
                val target = client.mediaRepository.target(contents, a.handle) ?: return@mapNotNull null
                playItemOf(target, null, m.at, PlayKind.Music)
            }
        }
    }

    /**
     * Loads the chat's whole history: the media index scan for a people chat,
     * the shared-media history search otherwise. Access is checked before and
     * after, since it can end while loading.
     */
    override suspend fun loadAll() {
        if (!accessible()) error("Чат недоступен")
        val s = client.sessions.value[chat.id]
        if (s == null || !People.isChat(s)) {
            history.searchHistory()
        } else {
            index.scan()
            // A failed scan is recorded in the index state rather than thrown; it is rethrown here
            // so the caller sees it.
            index.state.value.error?.let { error(it.toString()) }
        }
        // Access can end while loading, so it is checked again.
        if (!accessible()) error("Чат недоступен")
    }

    /**
     * Emits whenever anything the playlist depends on changes.
     *
     * The session's own transcript is opened for exactly the flow's lifetime
     * (outside preview) and closed when collection completes.
     */
    override val changes: Flow<Unit> = merge(
        // Streaming growth.
        transcript.map { },
        // Rows paged in by the media index.
        index.state.map { it.rows }.distinctUntilChanged().map { },
        // Access can change without any message.
        client.sessions.map { it[chat.id] }.distinctUntilChanged().map { },
        client.me.map { },
        client.accountSettings.map { },
        client.peopleCards.map { }, client.myPeopleCard.map { }, // trust verdicts
        // This chat's deletions — a deleted song would otherwise keep naming its successor.
        client.messageChanges.versions.map { it[chat.id] }.distinctUntilChanged().map { },
    ).conflate().onStart { if (!client.isPreview) client.openSession(chat.id, viewing = true) }
        .onCompletion { if (!client.isPreview) client.closeSession(chat.id, viewing = true) }
}
