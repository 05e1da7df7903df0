package com.zenmerex.app.core.sync

import com.zenmerex.app.core.achievements.AchievementBook
import com.zenmerex.app.core.achievements.AchievementFacts
import com.zenmerex.app.core.achievements.AchievementState
import com.zenmerex.app.core.achievements.Earned
import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.games.GameItemKind
import com.zenmerex.app.core.games.GameStore
import com.zenmerex.app.core.games.tables.ServerTables
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.grants.GrantBook
import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.kv.AccountKv
import com.zenmerex.app.core.kv.SealedKvItems
import com.zenmerex.app.core.model.UsageReset
import com.zenmerex.app.core.movies.MovieStore
import com.zenmerex.app.core.net.Http.await
import com.zenmerex.app.core.net.appendTo
import com.zenmerex.app.core.people.ChatRevival
import com.zenmerex.app.core.people.MessageChanges
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.people.PeopleKeys
import com.zenmerex.app.core.plans.PlanStore
import com.zenmerex.app.core.setup.SetupPlans
import com.zenmerex.app.core.tasks.TaskStore
import com.zenmerex.app.core.update.NodeUpdateAsk
import com.zenmerex.app.core.update.NodeUpdateState
import com.zenmerex.app.notify.LiveWorkNotices
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import okhttp3.Request
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.Forwards
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.ui.chat.PermissionOption
import java.time.LocalTime
import java.time.ZoneId
import com.zenmerex.app.core.transfer.Transfers
import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.model.parseModels
import com.zenmerex.app.core.assistants.AssistantContext
import com.zenmerex.app.core.assistants.AssistantMemoryEngine
import com.zenmerex.app.core.voice.VoiceTranscripts
import com.zenmerex.app.core.phone.PhoneActions
import com.zenmerex.app.core.movies.MovieCatalogSource
import com.zenmerex.app.core.movies.WikiSummaries
import com.zenmerex.app.core.movies.KinopoiskRatings
import com.zenmerex.app.ui.files.ClientMediaRepository
import com.zenmerex.app.core.people.ChatMediaIndex
import com.zenmerex.app.core.assistants.AssistantPreviews
import com.zenmerex.app.core.assistants.AssistantSleepTime
import com.zenmerex.app.core.people.PeopleSearch
import com.zenmerex.app.core.grants.Cosmetic
import com.zenmerex.app.core.grants.SeatLook
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.accounts.AccountsStore
import com.zenmerex.app.core.people.FriendInvite
import com.zenmerex.app.core.model.ReplyRef
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import com.zenmerex.app.core.premium.Premium
import com.zenmerex.app.core.reports.BugReports
import com.zenmerex.app.core.model.ProviderUsage
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.voice.SpeechNodes
import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.PlanFirst
import com.zenmerex.app.core.model.Reactions
import com.zenmerex.app.core.model.StartupIssue
import com.zenmerex.app.core.model.StopAllOutcome
import com.zenmerex.app.core.model.Subagents
import com.zenmerex.app.core.model.WriteAsMe
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.filterNotNull
import com.zenmerex.app.core.model.extractText
import kotlinx.coroutines.coroutineScope
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import com.zenmerex.app.core.auth.Credentials
import com.zenmerex.app.core.crypto.AccountKeys
import com.zenmerex.app.core.crypto.AccountScoped
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.ContentCipher
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.model.with
import com.zenmerex.app.core.net.ConnState
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.net.Http
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.core.net.NoAnswerException
import com.zenmerex.app.core.net.NotConnectedException
import com.zenmerex.app.core.net.SocketClient
import com.zenmerex.app.core.net.StaleReconnect
import com.zenmerex.app.core.net.socketClientFor
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

const val LOCAL_PROOF_FIELD = "zenmerexLocalProof"

/**
 * True when the HTTP status code is 404.
 */
internal fun HttpException.isNotFound(): Boolean = code == 404

/**
 * The account's link to its relay: REST against [Credentials.serverUrl] with the account token,
 * live updates over the socket, sealed session and machine calls, and the caches of sessions,
 * machines, settings and transcripts that the screens collect.
 *
 * A client made with no cache folders, or for a host under `.invalid`, is a preview: it never
 * dials and answers from what [seedPreview] and its siblings put in.
 */
class HappierClient(
    val creds: Credentials,
    internal val cacheDir: File? = null,
    private val mediaDir: File? = null,
) {
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Read on each use, so setting changes reach the client without a rebuild. */
    var options: () -> ClientOptions = { ClientOptions() }

    /** The legacy inbox feed kept in prefs, read on demand. */
    var legacyInbox: () -> String? = { null }

    /** The account's keys, for the data-key envelopes of sessions and machines. */
    val keys: AccountKeys = AccountKeys(creds.machineKey)

    private val previewSeeded = MutableStateFlow(false)

    /** True for a demo client: seeded, or made for a reserved `.invalid` host. */
    @get:JvmName("previewFlag")
    val isPreview: Boolean
        get() = previewSeeded.value || hostIsReserved(creds.serverUrl)

    fun isPreview(): Boolean = isPreview

    /** Answers a preview's machine calls; null means they fail as offline. */
    var previewMachineCalls: (suspend (String, String, JsonElement) -> JsonElement?)? = null
        private set

    /** Answers a preview's REST calls (method, path, body); null means none are made. */
    var previewHttpCalls: (suspend (String, String, JsonElement?) -> JsonElement)? = null

    val socket: SocketClient by lazy { socketClientFor(creds.serverUrl, creds.token) }

    private val _connection = MutableStateFlow(ConnState.Disconnected)
    /** The live link's state; a preview stays Disconnected. */
    val connection: StateFlow<ConnState> = _connection

    internal val _sessions = MutableStateFlow<Map<String, SessionInfo>>(emptyMap())
    val sessions: StateFlow<Map<String, SessionInfo>> = _sessions

    internal val _machines = MutableStateFlow<Map<String, MachineInfo>>(emptyMap())
    val machines: StateFlow<Map<String, MachineInfo>> = _machines

    internal val _settings = MutableStateFlow<JsonObject?>(null)
    val accountSettings: StateFlow<JsonObject?> = _settings
    private var settingsVersion = 0L
    private val settingsLock = Mutex()

    /** The raw profile the server gave; `update-account` patches it. */
    internal val _profileRaw = MutableStateFlow<JsonObject?>(null)

    internal val _names = MutableStateFlow<Map<String, String>>(emptyMap())
    /** Display names of the people this account knows, by id. */
    val names: StateFlow<Map<String, String>> = _names

    internal val _avatars = MutableStateFlow<Map<String, String>>(emptyMap())
    /** Avatar links of the people this account knows, by id. */
    val avatars: StateFlow<Map<String, String>> = _avatars

    /** Bumped whenever people data should be read again. */
    internal val _peopleVersion = MutableStateFlow(0)

    /** The first load; null once it has finished (or never started). */
    internal val _initialLoad = MutableStateFlow<Job?>(null)

    private val _sessionsLoaded = MutableStateFlow(false)
    val sessionsLoaded: StateFlow<Boolean> = _sessionsLoaded

    private val _sessionsRefreshes = MutableStateFlow(0)
    /** Counts finished session-list loads. */
    val sessionsRefreshes: StateFlow<Int> = _sessionsRefreshes

    internal val transcripts = ConcurrentHashMap<String, MutableStateFlow<Transcript>>()
    private val openCounts = ConcurrentHashMap<String, Int>()
    private val pendings = ConcurrentHashMap<String, MutableStateFlow<List<PendingItem>>>()
    private val scheduleds = ConcurrentHashMap<String, MutableStateFlow<List<ScheduledItem>>>()

    /** Sessions whose pending queue is being re-read after a failed post. */
    internal val pendingRecoveryJobs = ConcurrentHashMap<String, Job>()

    private val rpcBound = RpcBinding.BoundTargets()
    private val rpcClocks = RpcBinding.ClockOffsets()

    private var started = false
    private val jobs = mutableListOf<Job>()

    // ---- lifecycle ----

    /** Dials the live link, follows its updates and loads the account's state. */
    @OptIn(FlowPreview::class)
    fun start() {
        if (started || isPreview) return
        started = true
        jobs += scope.launch { socket.state.collect { _connection.value = it } }
        jobs += scope.launch { socket.updates.collect { runCatching { onUpdate(it) } } }
        jobs += scope.launch { socket.ephemeral.collect { runCatching { onEphemeral(it) } } }
        // Every connect, reconnects too, re-reads what may have changed while away.
        val first = Ref.BooleanRef().apply { element = true }
        val reconnect = ReconnectCollector(first, this@HappierClient, scope)
        jobs += scope.launch {
            socket.reconnects.collect {
                // A failed refresh must not end the collection: the next reconnect tries again.
                runCatching { reconnect.emit(it) }
                runCatching { messageChanges.sync() }
            }
        }
        chatRevival.start(scope, sessions, accountSettings.filterNotNull())
        jobs += autoArchive.start(scope)
        // Assistants' chat titles follow their names; sub-chats stay linked to the chat that started them.
        AssistantTitles(this).start(scope)
        assistantLinks.start(scope)
        // Achievements are counted again when games, tables or the chat counts change.
        jobs += scope.launch {
            combine(games.items, TableResultsFlow(allTables), SessionCountsFlow(sessions)) { g, t, s -> Triple(g.size, t, s) }
                .distinctUntilChanged().drop(1).debounce(2_000L)
                .collect(AchievementCountCollector(scope, this@HappierClient))
        }
        val initial = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // The local copies first, off the caller's thread.
                cacheDir?.mkdirs()
                readSessionCache()
                runCatching { messageChanges.load() }
                runCatching { loadSettings() }
                runCatching { loadProfile() }
                runCatching { refreshAll() }
                runCatching { loadNames() }
                runCatching { friends() }
                runCatching { loadSttConfig() }
            } finally {
                _initialLoad.value = null
            }
            for (load in listOf<suspend () -> Unit>(
                { plans.load() }, { movies.load() }, { games.load() }, { tables.load() }, { tasks.load() },
                { achievements.load() }, { inbox.load() }, { messageChanges.sync() },
            )) runCatching { load() }
            _peopleVersion.update { it + 1 }
            // Codex Guardian review chats are told apart and archived.
            runCatching { GuardianSessions(this@HappierClient).sweep() }
        }
        // Published before it runs, so its own end always clears it.
        _initialLoad.value = initial
        initial.start()
        socket.connect()
    }

    /** Drops the live link; [forget] also removes this account's caches. */
    fun stop(forget: Boolean) {
        jobs.forEach { it.cancel() }
        jobs.clear()
        if (started) runCatching { socket.disconnect() }
        started = false
        scope.coroutineContext[Job]?.cancelChildren()
        _connection.value = ConnState.Disconnected
        if (forget) {
            cacheDir?.deleteRecursively()
            mediaDir?.deleteRecursively()
        }
    }

    // ---- REST ----

    private fun url(path: String): String = creds.serverUrl.trimEnd('/') + path

    /** A REST call to the relay with the account token; a preview answers through [previewHttpCalls]. */
    suspend fun call(method: String, path: String, body: JsonElement? = null): JsonElement {
        if (isPreview) {
            val answer = previewHttpCalls ?: throw NotConnectedException()
            return answer(method, path, body)
        }
        return Http.request(method, url(path), creds.token, body)
    }

    suspend fun get(path: String): JsonElement = call("GET", path)

    suspend fun post(path: String, body: JsonElement): JsonElement = call("POST", path, body)

    suspend fun put(path: String, body: JsonElement): JsonElement = call("PUT", path, body)

    suspend fun delete(path: String): JsonElement = call("DELETE", path)

    // ---- live updates ----

    /** Applies one `update` broadcast: its body's `t` names what changed. */
    internal suspend fun onUpdate(update: JsonElement) {
        val body = update["body"].obj ?: update.obj ?: return
        when (body["t"].str) {
            "new-message" -> {
                val sid = body["sid"].str ?: return
                val open = decryptRow(sid, body["message"].obj ?: return, cacheIt = false) ?: return
                transcripts[sid]?.update { it.merged(listOf(open)).copy(syncedSeq = maxOf(it.syncedSeq, open.seq)) }
                _sessions.update { all ->
                    val s = all[sid] ?: return@update all
                    all + (sid to s.copy(seq = maxOf(s.seq, open.seq), updatedAt = maxOf(s.updatedAt, open.updatedAt)))
                }
            }
            "update-session", "new-session" -> {
                val sid = body["id"].str ?: body["sid"].str ?: return
                refreshSession(sid)
            }
            "delete-session" -> {
                val sid = body["sid"].str ?: body["id"].str ?: return
                _sessions.update { it - sid }
                transcripts.remove(sid)
            }
            "update-machine", "new-machine" -> {
                val id = body["machineId"].str ?: body["id"].str ?: return
                refreshMachine(id)
            }
            "update-account" -> onUpdateAccount(body)
            "pending-changed" -> body["sid"].str?.let { refreshPending(it) }
            "scheduled-changed" -> body["sid"].str?.let { refreshScheduled(it) }
            "message-changes" -> {
                body["changes"].arr?.let { list -> messageChanges.applyLive(list.mapNotNull { MessageChanges.parseChange(it) }) }
                    ?: runCatching { messageChanges.sync() }
                _peopleVersion.update { it + 1 }
            }
            "kv-changed" -> {
                _peopleVersion.update { it + 1 }
                // A game written elsewhere (its computer's turn) is read again, as a reconnect reads it.
                if (body["keys"].arr?.any { it.str?.startsWith(GameItemKind.prefix) == true } == true) runCatching { games.load() }
            }
        }
    }

    /**
     * Applies one `ephemeral` event: a session's activity (`{type:"activity", id, active,
     * activeAt, thinking}`), a push test coming back (`{type:"push-test", nonce}`) or a changed table (`{type:"table", id}`).
     */
    internal fun onEphemeral(e: JsonElement) {
        when (e["type"].str) {
            "activity" -> {
                val sid = e["id"].str ?: return
                _sessions.update { all ->
                    val s = all[sid] ?: return@update all
                    val thinking = e["thinking"].bool ?: s.thinking
                    all + (sid to s.copy(
                        active = e["active"].bool ?: s.active,
                        activeAt = e["activeAt"].long ?: s.activeAt,
                        thinking = thinking,
                        thinkingAt = if (thinking) (e["activeAt"].long ?: s.thinkingAt) else s.thinkingAt,
                    ))
                }
            }
            "push-test" -> e["nonce"].str?.let { _pushTests.tryEmit(it) }
            "table" -> e["id"].str?.let { id -> scope.launch { runCatching { tables.refresh(id) } } }
        }
    }

    // ---- sessions ----

    /** Re-reads the session list and the machines. */
    suspend fun refreshAll() {
        if (isPreview) return
        val json = get("/v1/sessions")
        val list = json["sessions"].arr.orEmpty().mapNotNull { it.obj?.let(::sessionOf) }
        _sessions.value = list.associateBy { it.id }
        _sessionsLoaded.value = true
        _sessionsRefreshes.update { it + 1 }
        writeSessionCache(json)
        runCatching { refreshMachines() }
    }

    /** Re-reads one session; null when the server no longer has it. */
    suspend fun refreshSession(sid: String): SessionInfo? {
        if (isPreview) return _sessions.value[sid]
        val json = try {
            get("/v1/sessions/${enc(sid)}")
        } catch (e: HttpException) {
            if (e.isNotFound()) { _sessions.update { it - sid }; return null }
            throw e
        }
        val s = json["session"].obj?.let(::sessionOf) ?: return null
        _sessions.update { it + (s.id to s) }
        return s
    }

    /** The archived sessions after [cursor], a page at a time. */
    suspend fun loadArchivedPage(cursor: String?, limit: Int): ArchivePage {
        val q = "archived=1&limit=$limit" + (cursor?.let { "&cursor=${enc(it)}" } ?: "")
        val json = get("/v1/sessions?$q")
        val list = json["sessions"].arr.orEmpty().mapNotNull { it.obj?.let(::sessionOf) }
        _sessions.update { all -> all + list.associateBy { it.id } }
        val next = json["nextCursor"].str
        return ArchivePage(next != null, next)
    }

    /** Builds a [SessionInfo] from a wire row, opening its sealed parts with the session's key. */
    internal fun sessionOf(o: JsonObject): SessionInfo? {
        val id = o["id"].str ?: return null
        val mode = o["encryptionMode"].str ?: if (o["dataEncryptionKey"].str != null) "e2ee" else "plain"
        val cipher = if (mode == "plain") null else keys.cipherFor(o["dataEncryptionKey"].str)
        return SessionInfo(
            id,
            o["seq"].long ?: 0L,
            o["active"].bool ?: false,
            o["activeAt"].long ?: 0L,
            o["createdAt"].long ?: 0L,
            o["updatedAt"].long ?: 0L,
            o["archivedAt"].long,
            o["thinking"].bool ?: false,
            openPart(o["metadata"], cipher),
            o["metadataVersion"].long ?: 0L,
            openPart(o["agentState"], cipher),
            o["agentStateVersion"].long ?: 0L,
            cipher,
            mode,
            (o["pendingCount"].long ?: 0L).toInt(),
            o["pendingVersion"].long,
            o["runtimeActivityState"].str,
            o["latestTurnStatus"].str,
            (o["pendingPermissionRequestCount"].long ?: 0L).toInt(),
            o["lastViewedSessionSeq"].long,
            runtimeIssue = o["runtimeIssue"].obj,
            thinkingAt = o["thinkingAt"].long,
            latestTurnStatusObservedAt = o["latestTurnStatusObservedAt"].long,
            latestTurnId = o["latestTurnId"].str,
            peerReadCursors = o["peerReadCursors"].obj?.mapValues { it.value.long },
            accessLevel = o["accessLevel"].str,
            pendingBlockedCount = (o["pendingBlockedCount"].long ?: 0L).toInt(),
            runtimeActivityActiveCount = (o["runtimeActivityActiveCount"].long ?: 0L).toInt(),
            runtimeActivityObservedAt = o["runtimeActivityObservedAt"].long,
        )
    }

    /** A sealed string opens with [cipher]; a plain object is taken as it is. */
    private fun openPart(value: JsonElement?, cipher: ContentCipher?): JsonObject? = when {
        value is JsonObject -> value
        value.str != null && cipher != null -> cipher.decrypt(value.str!!).obj
        value.str != null -> runCatching { HJson.parseToJsonElement(value.str!!) }.getOrNull().obj
        else -> null
    }

    /** Seals [value] for a session or machine part: with its key, else as plain JSON. */
    private fun sealPart(value: JsonObject, cipher: ContentCipher?): JsonElement =
        if (cipher != null) JsonPrimitive(cipher.encrypt(value)) else value

    /**
     * Rewrites a session's metadata with [change], retrying when another writer got there first.
     */
    suspend fun updateMetadata(sid: String, change: (JsonObject) -> JsonObject): SessionInfo? {
        repeat(5) {
            val s = _sessions.value[sid] ?: refreshSession(sid) ?: return null
            val next = change(s.metadata ?: JsonObject(emptyMap()))
            if (isPreview) {
                val patched = s.copy(metadata = next, metadataVersion = s.metadataVersion + 1)
                _sessions.update { it + (sid to patched) }
                return patched
            }
            val r = post(
                "/v1/sessions/${enc(sid)}/metadata",
                jsonOf("expectedVersion" to s.metadataVersion, "metadata" to sealPart(next, s.cipher)),
            )
            val version = r["version"].long ?: s.metadataVersion
            if (r["result"].str == "success") {
                val patched = s.copy(metadata = next, metadataVersion = version)
                _sessions.update { it + (sid to patched) }
                return patched
            }
            // version-mismatch: take the server's copy and try again.
            val theirs = openPart(r["metadata"], s.cipher)
            _sessions.update { it + (sid to s.copy(metadata = theirs ?: s.metadata, metadataVersion = version)) }
        }
        error("Не удалось сохранить: чат меняется с другого устройства")
    }

    suspend fun rename(sid: String, title: String) {
        updateMetadata(sid) { it.with("name", JsonPrimitive(title)).with("summary", jsonOf("text" to title, "updatedAt" to System.currentTimeMillis())) }
    }

    /** Archives or brings back a session; [stop] also ends its agent first. */
    suspend fun archive(sid: String, archived: Boolean = true, stop: Boolean = true) {
        if (archived && stop) runCatching { stopAgent(sid) }
        if (isPreview) {
            _sessions.update { all -> all[sid]?.let { all + (sid to it.copy(archivedAt = if (archived) System.currentTimeMillis() else null)) } ?: all }
            return
        }
        val r = post("/v1/sessions/${enc(sid)}/archive", jsonOf("archived" to archived))
        r["session"].obj?.let(::sessionOf)?.let { s -> _sessions.update { it + (s.id to s) } } ?: refreshSession(sid)
    }

    /** Asks the session's agent to stop its turn. */
    suspend fun stopAgent(sid: String) {
        sessionRpc(sid, "abort", jsonOf("reason" to "user"), 15_000L)
    }

    /** Marks a session read up to its newest message, or unread. */
    suspend fun setReadState(sid: String, read: Boolean) {
        val s = _sessions.value[sid]
        val seq = if (read) (s?.seq ?: transcripts[sid]?.value?.maxSeq ?: 0L) else maxOf(0L, (s?.seq ?: 1L) - 1L)
        _sessions.update { all -> all[sid]?.let { all + (sid to it.copy(lastViewedSessionSeq = seq)) } ?: all }
        if (isPreview) return
        post("/v1/sessions/${enc(sid)}/read", jsonOf("seq" to seq))
    }

    suspend fun markRead(sid: String, seq: Long) {
        _sessions.update { all -> all[sid]?.let { all + (sid to it.copy(lastViewedSessionSeq = maxOf(seq, it.lastViewedSessionSeq ?: 0L))) } ?: all }
        if (isPreview) return
        post("/v1/sessions/${enc(sid)}/read", jsonOf("seq" to seq))
    }

    // ---- machines ----

    suspend fun refreshMachines() {
        if (isPreview) return
        val json = get("/v1/machines")
        _machines.value = json["machines"].arr.orEmpty().mapNotNull { it.obj?.let(::machineOf) }.associateBy { it.id }
    }

    private suspend fun refreshMachine(id: String) {
        val json = try { get("/v1/machines/${enc(id)}") } catch (e: HttpException) {
            if (e.isNotFound()) { _machines.update { it - id }; return }
            throw e
        }
        json["machine"].obj?.let(::machineOf)?.let { m -> _machines.update { it + (m.id to m) } }
    }

    internal fun machineOf(o: JsonObject): MachineInfo? {
        val id = o["id"].str ?: return null
        val cipher = keys.cipherFor(o["dataEncryptionKey"].str)
        return MachineInfo(
            id,
            o["active"].bool ?: false,
            o["activeAt"].long ?: 0L,
            openPart(o["metadata"], cipher),
            openPart(o["daemonState"], cipher),
            cipher,
            o["revokedAt"].long != null || o["revoked"].bool == true,
            o["metadataVersion"].long ?: 0L,
            o["revokedAt"].long,
            o["replacedByMachineId"].str,
        )
    }

    /** Rewrites a machine's metadata with [change], retrying on a version clash. */
    suspend fun updateMachineMetadata(machineId: String, change: (JsonObject) -> JsonObject): MachineInfo? {
        repeat(5) {
            val m = _machines.value[machineId] ?: run { refreshMachines(); _machines.value[machineId] } ?: return null
            val next = change(m.metadata ?: JsonObject(emptyMap()))
            val r = post(
                "/v1/machines/${enc(machineId)}/metadata",
                jsonOf("expectedVersion" to m.metadataVersion, "metadata" to sealPart(next, m.cipher)),
            )
            val version = r["version"].long ?: m.metadataVersion
            if (r["result"].str == "success") {
                val patched = m.copy(metadata = next, metadataVersion = version)
                _machines.update { it + (machineId to patched) }
                return patched
            }
            _machines.update { it + (machineId to m.copy(metadata = openPart(r["metadata"], m.cipher) ?: m.metadata, metadataVersion = version)) }
        }
        error("Не удалось сохранить настройки компьютера")
    }

    // ---- account settings and profile ----

    /** Reads the sealed account settings. */
    suspend fun loadSettings() {
        if (isPreview) return
        val json = get("/v1/account/settings")
        settingsVersion = json["settingsVersion"].long ?: 0L
        _settings.value = json["settings"].str?.let { AccountScoped.open(it, creds.machineKey, AccountScoped.KIND_ACCOUNT_SETTINGS).obj }
            ?: JsonObject(emptyMap())
    }

    /**
     * Rewrites the account settings with [change]; on a version clash the server's copy is taken
     * and [change] runs again on it.
     */
    suspend fun updateAccountSettings(change: (JsonObject) -> JsonObject): JsonObject = settingsLock.withLock {
        repeat(5) {
            val current = _settings.value ?: run { if (!isPreview) loadSettings(); _settings.value } ?: JsonObject(emptyMap())
            val next = change(current)
            if (isPreview) { _settings.value = next; return next }
            val sealed = AccountScoped.seal(next, creds.machineKey, AccountScoped.KIND_ACCOUNT_SETTINGS)
            val r = post("/v1/account/settings", jsonOf("settings" to sealed, "expectedVersion" to settingsVersion))
            if (r["success"].bool == true) {
                settingsVersion = r["version"].long ?: (settingsVersion + 1)
                _settings.value = next
                return next
            }
            settingsVersion = r["currentVersion"].long ?: settingsVersion
            _settings.value = r["currentSettings"].str
                ?.let { AccountScoped.open(it, creds.machineKey, AccountScoped.KIND_ACCOUNT_SETTINGS).obj } ?: current
        }
        error("Не удалось сохранить настройки: они меняются с другого устройства")
    }

    /** Reads the account's profile. */
    suspend fun loadProfile() {
        if (isPreview) return
        val json = get("/v1/account/profile").obj ?: return
        _profileRaw.value = json
        _me.value = People.parseProfile(json)
        // My photos and face, under my id as the pages read them for anyone.
        _me.value?.let { m -> photos.update { it + (m.id to m.photos) }; _avatars.update { it - m.id + myFace() } }
        _peopleVersion.update { it + 1 }
    }

    /** Reads the display names and avatars of the people this account knows. */
    suspend fun loadNames() {
        if (isPreview) return
        val json = get("/v1/zenmerex/people/names")
        _names.value = json["names"].obj?.mapNotNull { (k, v) -> v.str?.let { k to it } }?.toMap().orEmpty()
        _avatars.value = json["avatars"].obj?.mapNotNull { (k, v) -> v.str?.let { k to it } }?.toMap().orEmpty() + myFace()
    }

    private fun myFace() = listOfNotNull(_me.value?.let { m -> m.avatarUrl?.let { m.id to it } })

    // ---- messages and transcripts ----

    /** One page of wire message rows, still sealed. */
    class HistoryPage(val rows: List<JsonObject>, val hasMore: Boolean)

    /**
     * Reads a page of a session's wire rows: before [beforeSeq], or after [afterSeq]. Unless
     * [fromRelay] is set, a loaded transcript that covers the page answers without a request.
     */
    suspend fun historyPage(sid: String, beforeSeq: Long?, afterSeq: Long?, limit: Int, fromRelay: Boolean): HistoryPage {
        val warm = transcripts[sid]?.value
        if (isPreview || (!fromRelay && warm != null && warm.loaded && !warm.hasMoreOlder)) {
            val rows = warm?.rows?.values.orEmpty()
                .filter { (beforeSeq == null || it.seq < beforeSeq) && (afterSeq == null || it.seq > afterSeq) }
                .sortedBy { it.seq }
            val page = if (afterSeq != null) rows.take(limit) else rows.takeLast(limit)
            return HistoryPage(page.map(::wireOf), rows.size > page.size)
        }
        val q = buildString {
            append("limit=").append(limit)
            beforeSeq?.let { append("&beforeSeq=").append(it) }
            afterSeq?.let { append("&afterSeq=").append(it) }
        }
        val json = get("/v1/sessions/${enc(sid)}/messages?$q")
        val rows = json["messages"].arr.orEmpty().mapNotNull { it.obj }
        return HistoryPage(rows, json["hasMore"].bool ?: (rows.size >= limit))
    }

    /** An opened row in wire form, its body in clear. */
    private fun wireOf(m: RawMessage): JsonObject = jsonOf(
        "id" to m.id, "seq" to m.seq, "localId" to m.localId, "createdAt" to m.createdAt,
        "updatedAt" to m.updatedAt, "rowRevision" to m.rowRevision,
        "content" to jsonOf("t" to "plain", "v" to m.body),
    )

    /**
     * Opens a wire row of [sid] with the session's key; null when it can't be opened. [cacheIt]
     * also merges it into an open transcript; [untrusted] rows must carry a seq from the relay;
     * [withTrace] keeps the sender's trace fields in the body.
     */
    fun decryptRow(sid: String, row: JsonObject, cacheIt: Boolean = true, untrusted: Boolean = true, withTrace: Boolean = true): RawMessage? {
        val id = row["id"].str ?: return null
        val seq = row["seq"].long ?: 0L
        if (untrusted && seq <= 0L) return null
        val content = row["content"].obj ?: return null
        var body: JsonObject = when (content["t"].str) {
            "encrypted" -> {
                val cipher = _sessions.value[sid]?.cipher ?: return null
                cipher.decrypt(content["c"].str ?: return null).obj ?: return null
            }
            "plain" -> content["v"].obj ?: return null
            else -> return null
        }
        if (!withTrace) body = JsonObject(body - "trace")
        // A memory trace event comes sealed for the account; it is opened into its data's trace.
        body = MemoryTraces.opened(body, opener(AccountScoped.KIND_MEMORY_TRACE)) ?: body
        val open = RawMessage(
            id, seq, row["localId"].str, body["role"].str,
            row["createdAt"].long ?: 0L, row["updatedAt"].long ?: row["createdAt"].long ?: 0L,
            body, row["rowRevision"].long,
        )
        if (cacheIt) transcripts[sid]?.update { it.merged(listOf(open)) }
        return open
    }

    /** True for a row the relay holds (it has a seq), false for local or machine-side rows. */
    fun relayRow(row: RawMessage): Boolean = row.seq > 0L

    /**
     * Opened rows of [sessionId] after [afterSeq] or before [beforeSeq] ([before] is the same
     * bound), newest-bound pages first; the flag says whether more are there.
     */
    suspend fun fetchRows(
        sessionId: String,
        afterSeq: Long? = null,
        beforeSeq: Long? = null,
        limit: Int = 100,
        before: Long? = null,
    ): Pair<List<RawMessage>, Boolean> {
        val page = historyPage(sessionId, beforeSeq ?: before, afterSeq, limit, true)
        return page.rows.mapNotNull { decryptRow(sessionId, it, cacheIt = false) }.sortedBy { it.seq } to page.hasMore
    }

    /** The newest [limit] opened rows of [sessionId], oldest first. */
    suspend fun fetchLatestRows(sessionId: String, limit: Int): List<RawMessage> =
        fetchRows(sessionId, limit = limit).first

    /** The newest [limit] rows, from the open transcript when it has enough. */
    suspend fun latestRows(sessionId: String, limit: Int): List<RawMessage> {
        val warm = transcripts[sessionId]?.value?.takeIf { it.loaded }?.rows?.values
        if (warm != null && warm.size >= limit) return warm.sortedBy { it.seq }.takeLast(limit)
        return fetchLatestRows(sessionId, limit)
    }

    private fun transcriptFlow(sid: String): MutableStateFlow<Transcript> =
        transcripts.getOrPut(sid) { MutableStateFlow(Transcript()) }

    /** The live transcript of [sid]; [openSession] fills it. */
    fun transcript(sid: String): StateFlow<Transcript> = transcriptFlow(sid)

    /** Holds a session's transcript open and loads its newest page. */
    suspend fun openSession(sid: String, viewing: Boolean = false) {
        openCounts.merge(sid, 1, Int::plus)
        val flow = transcriptFlow(sid)
        if (isPreview) { flow.update { it.copy(loaded = true) }; return }
        if (flow.value.loaded && !viewing) return
        loadLatest(sid)
    }

    /** Lets go of a session opened by [openSession]. */
    fun closeSession(sid: String, viewing: Boolean = false) {
        openCounts.computeIfPresent(sid) { _, n -> if (n <= 1) null else n - 1 }
    }

    /** Reads the newest page of [sid] into its transcript. */
    suspend fun loadLatest(sid: String) {
        val flow = transcriptFlow(sid)
        // The kept tail shows at once, before the relay answers.
        if (!flow.value.loaded && flow.value.rows.isEmpty()) tails.rows(sid)?.let { kept -> flow.update { it.merged(kept) } }
        flow.update { it.copy(loading = true, error = null) }
        try {
            var after = flow.value.syncedSeq.takeIf { it > 0 }
            val newest = after == null
            do {
                val page = historyPage(sid, null, after, PAGE, true)
                val rows = page.rows.mapNotNull { decryptRow(sid, it, cacheIt = false) }
                if (page.rows.isNotEmpty()) {
                    val at = ChatTails.At(page.rows.maxOf { it["seq"].long ?: 0L }, _sessions.value[sid]?.metadataVersion ?: 0L)
                    tails.keep(sid, at, page.rows, messageChanges.versions.value[sid] ?: 0L)
                }
                flow.update {
                    it.merged(rows).copy(
                        loaded = true, refreshes = it.refreshes + 1,
                        hasMoreOlder = if (newest) page.hasMore else it.hasMoreOlder,
                        syncedSeq = maxOf(it.syncedSeq, rows.maxOfOrNull { r -> r.seq } ?: 0L),
                    )
                }
                after = flow.value.syncedSeq
                // After a gap, pages are read forward until the newest row is in.
            } while (!newest && page.hasMore && rows.isNotEmpty())
            flow.update { it.copy(loading = false) }
        } catch (e: CancellationException) {
            flow.update { it.copy(loading = false) }
            throw e
        } catch (e: Exception) {
            flow.update { it.copy(loading = false, error = ErrorText.of(e)) }
        }
    }

    /** The last rows of each chat, kept on disk so a chat shows before the relay answers. */
    internal val tails: ChatTails by lazy {
        ChatTails(scope, ChatTailsReadCache(this), ChatTailsWriteCache(this),
            { sid, row -> decryptRow(sid, row, cacheIt = false) }, { sid, id, localId -> messageChanges.isGone(sid, id, localId) })
    }

    /** Reads the page before the oldest loaded row of [sid]. */
    suspend fun loadOlder(sid: String, reader: Any? = null) {
        val flow = transcriptFlow(sid)
        val t = flow.value
        if (t.loading || (t.loaded && !t.hasMoreOlder)) return
        if (!t.loaded) return loadLatest(sid)
        flow.update { it.copy(loading = true, error = null) }
        try {
            val (rows, more) = fetchRows(sid, beforeSeq = t.minSeq, limit = PAGE)
            flow.update { it.merged(rows).copy(loading = false, hasMoreOlder = more) }
        } catch (e: CancellationException) {
            flow.update { it.copy(loading = false) }
            throw e
        } catch (e: Exception) {
            flow.update { it.copy(loading = false, error = ErrorText.of(e)) }
        }
    }

    /** Reads what came after the newest loaded row of [sid]. */
    suspend fun loadNewer(sid: String, reader: Any? = null) = loadLatest(sid)

    // ---- sending: pending queue and scheduled messages ----

    /** The session's queue of messages waiting for its agent. */
    fun pending(sid: String): StateFlow<List<PendingItem>> =
        pendings.getOrPut(sid) { MutableStateFlow(emptyList()) }

    /** The session's messages scheduled for later. */
    fun scheduled(sid: String): StateFlow<List<ScheduledItem>> =
        scheduleds.getOrPut(sid) { MutableStateFlow(emptyList()) }

    /** When the session's usage limit resets, while it is still ahead; null when nothing holds. */
    fun limitHoldUntil(sid: String, now: Long = System.currentTimeMillis()): Long? {
        val issue = _sessions.value[sid]?.usageLimitIssue ?: return null
        val reset = issue["usageLimit"]["resetAtMs"].long ?: return null
        return reset.takeIf { it > now }
    }

    /** The user message a session's agent reads: text, what is shown, and the sender's meta. */
    private fun userMessage(text: String, displayText: String?, meta: Map<String, JsonElement>): JsonObject =
        jsonOf(
            "role" to "user",
            "content" to jsonOf("type" to "text", "text" to text),
            "meta" to JsonObject(buildMap {
                put("sentFrom", JsonPrimitive("android"))
                deviceTag?.let { put(PhoneActions.DEVICE_META, JsonPrimitive(it)) }
                displayText?.let { put("displayText", JsonPrimitive(it)) }
                putAll(meta)
            }),
        )

    /** The sealed message content for [sid]: with the session's key, else in clear. */
    private fun sealContent(sid: String, message: JsonObject): JsonObject {
        val cipher = _sessions.value[sid]?.cipher
        return if (cipher != null) jsonOf("t" to "encrypted", "c" to cipher.encrypt(message))
        else jsonOf("t" to "plain", "v" to message)
    }

    /** The sealed body of a pending-queue post. */
    fun buildPendingBody(
        sid: String, text: String, delivery: Delivery, displayText: String?,
        meta: Map<String, JsonElement>, localId: String,
    ): JsonObject = jsonOf(
        "localId" to localId,
        "content" to sealContent(sid, userMessage(text, displayText, meta)),
        "requestedAction" to delivery.requestedAction,
        "intent" to delivery.intent,
    )

    /** The sealed body of a scheduled post. */
    fun buildScheduledBody(
        sid: String, text: String, deliverAt: Long, displayText: String?,
        meta: Map<String, JsonElement>, localId: String, afterUsageReset: Boolean,
    ): JsonObject = jsonOf(
        "localId" to localId,
        "content" to sealContent(sid, userMessage(text, displayText, meta)),
        "deliverAt" to deliverAt,
        "trigger" to if (afterUsageReset) "usage_reset" else "at",
    )

    /** Posts a sealed body to the session's pending queue. */
    suspend fun postPending(sid: String, body: JsonObject) {
        val r = post("/v1/zenmerex/sessions/${enc(sid)}/pending", body)
        applyPending(sid, r)
    }

    /** Posts a sealed body to the session's scheduled messages. */
    suspend fun postScheduled(sid: String, body: JsonObject) {
        val r = post("/v1/zenmerex/sessions/${enc(sid)}/scheduled", body)
        applyScheduled(sid, r)
    }

    /** Queues [text] for the session's agent. */
    suspend fun enqueue(
        sid: String, text: String, delivery: Delivery = Delivery.Send, displayText: String? = null,
        meta: Map<String, JsonElement> = emptyMap(), localId: String = UUID.randomUUID().toString(),
    ) = postPending(sid, buildPendingBody(sid, text, delivery, displayText, meta, localId))

    /** Schedules [text] for [deliverAt]. */
    suspend fun schedule(
        sid: String, text: String, deliverAt: Long, displayText: String? = null,
        meta: Map<String, JsonElement> = emptyMap(), localId: String = UUID.randomUUID().toString(),
        afterUsageReset: Boolean = false,
    ) = postScheduled(sid, buildScheduledBody(sid, text, deliverAt, displayText, meta, localId, afterUsageReset))

    /** Re-reads the session's pending queue. */
    suspend fun refreshPending(sid: String) {
        if (isPreview) return
        applyPending(sid, get("/v1/zenmerex/sessions/${enc(sid)}/pending"))
    }

    /** Re-reads the session's scheduled messages. */
    suspend fun refreshScheduled(sid: String) {
        if (isPreview) return
        applyScheduled(sid, get("/v1/zenmerex/sessions/${enc(sid)}/scheduled"))
    }

    private fun openedText(sid: String, content: JsonElement?): Pair<String, JsonObject?> {
        val wire = jsonOf("id" to "", "content" to content)
        val body = decryptRow(sid, wire, cacheIt = false, untrusted = false)?.body
        return (body["content"]["text"].str ?: "") to body
    }

    private fun applyPending(sid: String, r: JsonElement) {
        val items = r["items"].arr ?: return
        (pendings.getOrPut(sid) { MutableStateFlow(emptyList()) }).value = items.mapNotNull { e ->
            val o = e.obj ?: return@mapNotNull null
            val (text, body) = openedText(sid, o["content"])
            PendingItem(
                o["localId"].str ?: return@mapNotNull null, text, o["requestedAction"].str,
                o["status"].str ?: "queued", o["deliveryStatus"].str, o["deliveryBlockedReason"].str,
                o["position"].long ?: 0L, o["createdAt"].long ?: 0L, o["discarded"].bool ?: false,
                body?.let { JsonObject(o + it) } ?: o,
            )
        }
    }

    private fun applyScheduled(sid: String, r: JsonElement) {
        val items = r["items"].arr ?: return
        (scheduleds.getOrPut(sid) { MutableStateFlow(emptyList()) }).value = items.mapNotNull { e ->
            val o = e.obj ?: return@mapNotNull null
            val (text, body) = openedText(sid, o["content"])
            ScheduledItem(
                o["localId"].str ?: return@mapNotNull null, text, o["deliverAt"].long ?: 0L,
                o["status"].str ?: "scheduled", o["failureCode"].str,
                body?.let { JsonObject(o + it) } ?: o,
                o["trigger"].str ?: "at", (o["resumeAttempts"].long ?: 0L).toInt(),
            )
        }
    }

    /** Removes a queued message. */
    suspend fun deletePending(sid: String, localId: String) {
        applyPending(sid, delete("/v1/zenmerex/sessions/${enc(sid)}/pending/${enc(localId)}"))
    }

    /** Hides a failed delivery from the queue. */
    suspend fun dismissPendingDelivery(sid: String, localId: String) {
        applyPending(sid, post("/v1/zenmerex/sessions/${enc(sid)}/pending/${enc(localId)}/dismiss", JsonObject(emptyMap())))
    }

    suspend fun cancelScheduled(sid: String, localId: String) {
        applyScheduled(sid, delete("/v1/zenmerex/sessions/${enc(sid)}/scheduled/${enc(localId)}"))
    }

    suspend fun sendScheduledNow(sid: String, localId: String) {
        applyScheduled(sid, post("/v1/zenmerex/sessions/${enc(sid)}/scheduled/${enc(localId)}/send", JsonObject(emptyMap())))
        refreshPending(sid)
    }

    /** Asks the session's machine to start its agent again on the same session. */
    suspend fun restartSession(sid: String) {
        val machine = _sessions.value[sid]?.machineId ?: error("Чат без компьютера")
        machineRpc(machine, "resume-session", jsonOf("sessionId" to sid), 30_000L)
        refreshSession(sid)
    }

    /** Resumes a session that is not running on its machine. */
    suspend fun resumeSession(sid: String) = restartSession(sid)

    /** Holds or stops the running agents of a machine; the machine's answer comes back. */
    suspend fun holdAgents(machineId: String, action: String, until: Long?): JsonElement =
        machineRpc(machineId, "zenmerex.agents.hold", jsonOf("action" to action, "until" to until), 30_000L)

    // ---- sealed calls ----

    /**
     * Calls [method] on the machine [machineId] through the relay, sealed with the machine's key.
     * A preview answers through the calls given to [seedPreviewMachineCalls].
     */
    suspend fun machineRpc(machineId: String, method: String, params: JsonElement, timeoutMs: Long = 30_000L): JsonElement {
        if (isPreview) {
            val answer = previewMachineCalls ?: throw NotConnectedException()
            return answer(machineId, method, params) ?: throw NotConnectedException()
        }
        val cipher = _machines.value[machineId]?.cipher
            ?: run { runCatching { refreshMachines() }; _machines.value[machineId]?.cipher }
            ?: throw RpcException("Компьютер не найден или его ключ недоступен", null)
        return sealedCall(machineId, method, params, cipher, timeoutMs)
    }

    /** Calls [method] on the agent of the session [sid], sealed with the session's key. */
    suspend fun sessionRpc(sid: String, method: String, params: JsonElement, timeoutMs: Long = 30_000L): JsonElement {
        if (isPreview) {
            val answer = previewMachineCalls ?: throw NotConnectedException()
            return answer(sid, method, params) ?: throw NotConnectedException()
        }
        val cipher = _sessions.value[sid]?.cipher ?: refreshSession(sid)?.cipher
            ?: throw RpcException("Чат не найден или его ключ недоступен", null)
        return sealedCall(sid, method, params, cipher, timeoutMs)
    }

    /**
     * One sealed call: `rpc-call {method:"<target>:<method>", params}` with an ack. A clock refusal
     * is learned and retried once; a computer that can't open sealed calls gets the older form,
     * params sealed whole.
     */
    private suspend fun sealedCall(target: String, method: String, params: JsonElement, cipher: ContentCipher, timeoutMs: Long): JsonElement {
        var retried = false
        while (true) {
            val sentAt = System.currentTimeMillis()
            val sealed = RpcBinding.seal(method, params, cipher, sentAt + rpcClocks.of(target))
            val result = rpcEmit(target, method, sealed.params, timeoutMs)
            val answeredAt = System.currentTimeMillis()
            val skew = RpcBinding.clockOf(result)
            if (skew != null && !retried) {
                rpcClocks.learn(target, skew, sentAt, answeredAt)
                retried = true
                continue
            }
            return when (val answer = RpcBinding.open(result, sealed.callId, cipher, target, rpcBound)) {
                is RpcBinding.Answer.Result -> answer.value ?: JsonNull
                RpcBinding.Answer.ReleasedResponder -> {
                    val legacy = rpcEmit(target, method, JsonPrimitive(cipher.encrypt(params)), timeoutMs)
                    RpcBinding.openUnbound(legacy, cipher) ?: JsonNull
                }
            }
        }
    }

    @Volatile private var redialedAt = 0L

    /** Emits `rpc-call` and unwraps `{ok, result}`; `{ok:false, error}` throws. */
    private suspend fun rpcEmit(target: String, method: String, params: JsonElement, timeoutMs: Long): JsonElement? {
        val ack = try {
            socket.emitWithAck("rpc-call", jsonOf("method" to "$target:$method", "params" to params), timeoutMs)
        } catch (e: NoAnswerException) {
            // A call dropped on a link that still looks up, and silent for a while: it is half-dead, so it is redialed.
            val now = System.currentTimeMillis()
            if (StaleReconnect.shouldReconnect(true, socket.isConnected, now, redialedAt, SocketClient.PING_MS, socket.lastHeardAt)) {
                redialedAt = now
                socket.reconnectNow(force = true)
            }
            throw e
        }
        if (ack["ok"].bool == true) return ack["result"]
        val error = ack["error"].str ?: "Компьютер не ответил"
        throw RpcException(error, ack["errorCode"].str)
    }

    // ---- account KV ----

    /** The value and version at [key]; (null, -1) when there is none. */
    suspend fun kvGet(key: String): Pair<String?, Long> {
        val json = try {
            get("/v1/kv/${enc(key)}")
        } catch (e: HttpException) {
            if (e.isNotFound()) return null to -1L
            throw e
        }
        return json["value"].str to (json["version"].long ?: -1L)
    }

    /**
     * Writes [value] (null deletes) at [key] over [expectedVersion] (-1 for a new key) and
     * returns the new version. A clash with another writer throws the server's 409.
     */
    suspend fun kvSet(key: String, value: String?, expectedVersion: Long): Long {
        val json = post("/v1/kv", jsonOf("mutations" to listOf(jsonOf("key" to key, "value" to value, "version" to expectedVersion))))
        return json["results"].arr?.firstOrNull { it["key"].str == key }?.get("version").long
            ?: error("Сервер не подтвердил запись $key")
    }

    // ---- files on a machine ----

    /** A file or folder on a machine. */
    data class FsEntry(
        val name: String,
        val path: String,
        val isDir: Boolean,
        val size: Long? = null,
        val modified: Long? = null,
    )

    /** A write found the file changed since it was read. */
    class FileChangedException(val path: String, val currentHash: String?) :
        Exception("Файл изменился с тех пор, как его открыли: $path")

    suspend fun fsList(machineId: String, path: String): List<FsEntry> {
        val r = machineRpc(machineId, "fs.list", jsonOf("path" to path), 30_000L)
        checkFs(r, path)
        return r["entries"].arr.orEmpty().mapNotNull { e ->
            val name = e["name"].str ?: return@mapNotNull null
            FsEntry(name, e["path"].str ?: RemotePath.join(path, name), e["isDir"].bool ?: false, e["size"].long, e["modified"].long)
        }
    }

    suspend fun fsRead(machineId: String, path: String): ByteArray {
        val r = machineRpc(machineId, "fs.read", jsonOf("path" to path), 60_000L)
        checkFs(r, path)
        return B64.dec(r["content"].str ?: error("Компьютер не отдал файл $path"))
    }

    /**
     * Writes [bytes] to [path]; with [expectedHash] (hex SHA-256 of what was read) the machine
     * refuses when the file changed meanwhile, which throws [FileChangedException].
     */
    suspend fun fsWrite(machineId: String, path: String, bytes: ByteArray, expectedHash: String? = null, create: Boolean = false) {
        val r = machineRpc(
            machineId, "fs.write",
            jsonOf("path" to path, "content" to B64.enc(bytes), "expectedHash" to expectedHash, "create" to create),
            60_000L,
        )
        checkFs(r, path)
    }

    suspend fun fsWriteText(machineId: String, path: String, text: String) =
        fsWrite(machineId, path, text.encodeToByteArray(), create = true)

    suspend fun fsMkdir(machineId: String, path: String) =
        checkFs(machineRpc(machineId, "fs.mkdir", jsonOf("path" to path), 30_000L), path)

    suspend fun fsRename(machineId: String, from: String, to: String) {
        val target = if (to.contains('/') || to.contains('\\')) to else RemotePath.join(RemotePath.parent(from) ?: from, to)
        checkFs(machineRpc(machineId, "fs.rename", jsonOf("from" to from, "to" to target), 30_000L), from)
    }

    suspend fun fsDelete(machineId: String, path: String, recursive: Boolean = true) =
        checkFs(machineRpc(machineId, "fs.delete", jsonOf("path" to path, "recursive" to recursive), 30_000L), path)

    /** `{error:"changed", hash}` becomes [FileChangedException]; any other error is thrown as text. */
    private fun checkFs(r: JsonElement, path: String) {
        val error = r["error"].str ?: return
        if (error == "changed") throw FileChangedException(path, r["hash"].str)
        throw IOException(error)
    }

    // ---- account stores (sealed KV) ----

    /** The account KV as the stores use it. */
    internal val kv: AccountKv by lazy { HappierAccountKv(this) }

    private fun sealer(kind: Int): (JsonObject) -> String = { AccountScoped.seal(it, creds.machineKey, kind) }

    private fun opener(kind: Int): (String) -> JsonElement = { AccountScoped.open(it, creds.machineKey, kind) ?: JsonNull }

    private fun cacheFile(name: String): File? = cacheDir?.let { File(it, name) }

    val tasks: TaskStore by lazy {
        TaskStore(kv, sealer(AccountScoped.KIND_TASK_ITEM), { AccountScoped.open(it, creds.machineKey, AccountScoped.KIND_TASK_ITEM) },
            cacheFile("tasks.json"), cacheFile("tasks-pending.json"), background = scope)
    }

    val plans: PlanStore by lazy {
        PlanStore(kv, sealer(AccountScoped.KIND_PLAN_ITEM), opener(AccountScoped.KIND_PLAN_ITEM),
            cacheFile("plans.json"), cacheFile("plans-pending.json"), background = scope)
    }

    val movies: MovieStore by lazy {
        MovieStore(kv, sealer(AccountScoped.KIND_MOVIE_ITEM), opener(AccountScoped.KIND_MOVIE_ITEM),
            cacheFile("movies.json"), cacheFile("movies-pending.json"), background = scope,
            passSeal = sealer(AccountScoped.KIND_MOVIE_PASS))
    }

    val games: GameStore by lazy {
        GameStore(kv, sealer(AccountScoped.KIND_GAME_ITEM), opener(AccountScoped.KIND_GAME_ITEM),
            cacheFile("games.json"), cacheFile("games-pending.json"), background = scope)
    }

    /** Card tables kept by the relay. */
    val tables: ServerTables by lazy {
        ServerTables({ serverTablesGet(it) }, { p, b -> serverTablesPost(p, b) }, scope, cacheFile("tables.json"), cacheFile("tables-waiting.json"))
    }

    /** Every table this account sits at. */
    val allTables: StateFlow<Map<String, TableItem>> get() = tables.items

    val achievements: AchievementBook by lazy {
        AchievementBook(kv, sealer(AccountScoped.KIND_ACHIEVEMENTS), opener(AccountScoped.KIND_ACHIEVEMENTS),
            cacheFile("achievements.json"), cacheFile("achievements-pending.json"), background = scope,
            publish = { publishAchievements(it) }, told = { tellAchievements(it) })
    }

    /** The user's votes on what memory found. */
    val memoryVotes: SealedKvItems<MemoryTraces.Vote> by lazy {
        votesWanted = true
        SealedKvItems(kv, MemoryTraces.VoteKind, sealer(AccountScoped.KIND_MEMORY_VOTE), opener(AccountScoped.KIND_MEMORY_VOTE),
            cacheFile("memory-votes.json"), cacheFile("memory-votes-pending.json"), tag = "MemoryVotes", background = scope)
    }
    private var votesWanted = false

    /** True once something has read the votes, so reconnects keep them fresh. */
    fun memoryVotesWanted(): Boolean = votesWanted

    suspend fun refreshMemoryVotes() = memoryVotes.load()

    /** The account's inbox feed, with the relay as its remote. */
    val inbox: InboxFeed by lazy {
        val copy = cacheFile("inbox.json")
        InboxFeed(
            copy?.takeIf { it.isFile }?.readText() ?: legacyInbox(),
            remote = InboxRemote(this),
            seal = { AccountScoped.seal(it, creds.machineKey, AccountScoped.KIND_INBOX_ITEM) },
            open = { AccountScoped.open(it, creds.machineKey, AccountScoped.KIND_INBOX_ITEM) },
        ).also { feed -> if (copy != null) scope.launch { watchInboxCopy(scope, copy, feed) } }
    }

    /** Deletions and edits of messages, ours still on their way and the confirmed ones. */
    val messageChanges: MessageChanges by lazy {
        MessageChanges(
            cacheFile("message-changes.json"),
            send = { fetchMessageChanges(this, MessageChanges, it) },
            fetch = { fetchMessageChangePage(this, MessageChanges, it) },
            onRemoved = { removed -> dropRows(removed) },
            onRestored = { sid -> scope.launch { runCatching { loadLatestMessageChanges(this@HappierClient, sid) } } },
            sendEdit = { editMessageChange(this, MessageChanges, it) },
            // The answer names the edited row but does not carry it: the row is read again into the open chat.
            onEditDone = { _, _ -> false },
            read = { isEditedVisible(it) },
            sendRestore = { sid, batch -> restoredMessageChanges(MessageChanges, sid, batch) },
            sendPurge = { sid, batch -> purgedMessageChanges(MessageChanges, sid, batch) },
        )
    }

    /** Drops rows a confirmed deletion removed from the open transcripts. */
    private fun dropRows(removed: MessageChanges.Removed) {
        for ((sid, flow) in transcripts) {
            flow.update { t -> t.copy(rows = t.rows.filterValues { !dropRowsHit(removed, sid, it.id) }) }
        }
    }

    /** Brings deleted people chats back when new messages arrive in them. */
    val chatRevival: ChatRevival by lazy { ChatRevival(ChatRevivalFetchRows(this), ChatRevivalBringBack(this)) }

    /** Which live work this account has already been told about. */
    val liveWorkNotices: LiveWorkNotices by lazy { LiveWorkNotices(Accounts.idOf(creds)) }

    /** Chosen and skipped setup steps per computer. */
    val setupPlans: SetupPlans by lazy { SetupPlans(cacheFile("setup-plans.json")) }

    /** Agent CLI installs and sign-ins running on the computers. */
    val agentInstalls: AgentInstalls by lazy { AgentInstalls(this, cacheFile("agent-installs.json"), scope) }

    /** Which assistant chats were started from which. */
    val assistantLinks: AssistantLinks by lazy { AssistantLinks(this, cacheFile("assistant-links.json")) }

    /** The archived chats, a page at a time. */
    val archivedChats: ArchivedChats by lazy { ArchivedChats(this) }

    /** Cosmetic grants: the relay's keys and what this account owns. */
    val grants: GrantBook by lazy { GrantBook(GrantKeysFetch(this), { grants() }, cacheFile("grants.json")) }

    suspend fun refreshGrants() = grants.refreshOwn()

    // ---- machines: node update, restart, speech ----

    /** The node update state the machine last wrote. */
    suspend fun nodeUpdateState(machineId: String): NodeUpdateState? =
        kvGet(NodeUpdateState.stateKey(machineId)).first?.let(NodeUpdateState::fromValue)

    /** Asks the machine to update its node; null when it took the command, else the text to show. */
    suspend fun askNodeUpdate(node: String, via: String?, busy: Boolean, retry: Boolean = false, back: Boolean = false): String? =
        NodeUpdateAsk.ask(node, via, busy, { kvGet(it) }, ::kvSetOrClash, retry = retry, back = back)

    /** kvSet for the asks that retry a clash over the key's new version: null on the relay's 409. */
    private suspend fun kvSetOrClash(key: String, value: String, version: Long): Long? =
        try { kvSet(key, value, version) } catch (e: HttpException) { if (e.code == 409) null else throw e }

    /** Asks the machine to restart its node and follows it until it is back. */
    suspend fun restartNode(machineId: String, by: String, onStatus: (String) -> Unit): Boolean =
        NodeRestart.ask(
            machineId, by,
            { k -> kvGet(k).let { (v, ver) -> v?.let { it to ver } } },
            ::kvSetOrClash,
            onStatus,
        )

    /** The computer chosen for speech of [kind], or "auto". */
    fun speechNode(kind: SpeechNodes.Kind): String =
        _settings.value["speechNodes"][kind.name].str ?: "auto"

    suspend fun setSpeechNode(kind: SpeechNodes.Kind, machineId: String) {
        updateAccountSettings { s -> s.with("speechNodes", (s["speechNodes"].obj ?: JsonObject(emptyMap())).with(kind.name, JsonPrimitive(machineId))) }
    }

    /**
     * The relay's own speech recognition, if the account has one: the last answer read (the
     * first load reads it; before that a read is started and null comes back).
     */
    fun happierSttConfig(): SttConfig? {
        sttConfig?.let { return it.getOrNull() }
        if (!isPreview) scope.launch { runCatching { loadSttConfig() } }
        return null
    }

    /** Reads the relay's speech recognition settings; 404 means it has none. */
    private suspend fun loadSttConfig() {
        val found = try {
            val r = get("/v1/zenmerex/stt/config")
            r["baseUrl"].str?.let { SttConfig(it, r["apiKey"].str, r["model"].str) }
        } catch (e: HttpException) {
            if (e.isNotFound()) null else throw e
        }
        sttConfig = Result.success(found)
    }

    @Volatile private var sttConfig: Result<SttConfig?>? = null

    /** The account's stored voice samples and switches, by KV key. */
    suspend fun voiceSampleRecords(): Map<String, JsonElement> =
        HappierAccountKv(this).list(VOICE_PREFIX).mapNotNull { row ->
            AccountScoped.open(row.value, creds.machineKey, AccountScoped.KIND_VOICE_SAMPLE)?.let { row.key to it }
        }.toMap()

    /** This device's tag: the user's messages carry it, so a phone action asked after them is known to come from here. */
    @Volatile private var deviceTag: String? = null

    /** Tags this device's connection and messages, so the relay can tell its phone actions apart. */
    fun setDeviceTag(deviceId: String) {
        deviceTag = deviceId
        if (isPreview) return
        scope.launch { runCatching { post("/v1/zenmerex/device", jsonOf("deviceId" to deviceId)) } }
    }

    // ---- push check ----

    private val _pushTests = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /** Nonces of push tests that came back over the socket. */
    val pushTests: SharedFlow<String> = _pushTests

    /** Asks the relay to push [nonce] to [token] and echo it over the socket. */
    suspend fun pushTest(nonce: String, token: String?): JsonObject? =
        post("/v1/zenmerex/push/test", jsonOf("nonce" to nonce, "token" to token)) as? JsonObject

    // ---- memory on a machine ----

    suspend fun memoryStatus(machineId: String): Assistants.MemoryState =
        previewMemory?.takeIf { isPreview } ?: memoryStateOf(machineRpc(machineId, "zenmerex.memory.status", jsonOf(), 20_000L))

    suspend fun enableMemory(machineId: String): Assistants.MemoryState =
        memoryStateOf(machineRpc(machineId, "zenmerex.memory.enable", jsonOf(), 60_000L))

    private fun memoryStateOf(r: JsonElement): Assistants.MemoryState = Assistants.MemoryState(
        r["enabled"].bool ?: false, r["mode"].str, r["pieces"].long, r["chats"].long, r["vectors"].bool ?: false,
        r["worker"].str, r["queuedChats"].long, r["assistantScopesSupported"].bool ?: false,
        r["memoryEngines"].arr.orEmpty().mapNotNull { it.str },
    )

    // ---- automations ----

    /** A scheduled job an assistant runs on a computer. */
    data class Automation(
        val id: String,
        val name: String,
        val enabled: Boolean,
        val schedule: Schedule,
        val prompt: String,
        val agent: String?,
        val machineId: String?,
        val directory: String?,
        val existingSessionId: String?,
        /** The sealed job the machine runs, opened; null when it does not open here. */
        val template: JsonObject?,
        val nextRunAt: Long?,
        val lastRunAt: Long?,
        val createdAt: Long,
        val updatedAt: Long,
    )

    /** When an automation runs. */
    sealed interface Schedule {
        /** A cron line, in [timezone] (the device's when null). */
        data class Cron(val expr: String, val timezone: String? = null) : Schedule
        data class Interval(val everyMs: Long) : Schedule
        /** Only when started by hand. */
        data object Manual : Schedule
    }

    /** One run of an automation. */
    data class AutomationRun(
        val id: String,
        val automationId: String,
        /** queued, running, succeeded or failed. */
        val state: String,
        val scheduledAt: Long,
        val startedAt: Long?,
        val finishedAt: Long?,
        val sessionId: String?,
        val errorCode: String?,
        val errorMessage: String?,
    )

    private fun automationOf(o: JsonObject): Automation? {
        val id = o["id"].str ?: return null
        val s = o["schedule"].obj
        val schedule = when (s["kind"].str) {
            "cron" -> Schedule.Cron(s["expr"].str ?: s["cron"].str ?: return null, s["timezone"].str)
            "interval" -> Schedule.Interval(s["everyMs"].long ?: return null)
            else -> Schedule.Manual
        }
        val template = o["template"].str?.let { AccountScoped.open(it, creds.machineKey, AccountScoped.KIND_AUTOMATION_TEMPLATE).obj }
        return Automation(
            id, o["name"].str ?: "", o["enabled"].bool ?: true, schedule,
            template["prompt"].str ?: o["prompt"].str ?: "", template["agent"].str ?: o["agent"].str,
            o["machineId"].str, template["directory"].str ?: o["directory"].str, o["existingSessionId"].str, template,
            o["nextRunAt"].long, o["lastRunAt"].long, o["createdAt"].long ?: 0L, o["updatedAt"].long ?: 0L,
        )
    }

    suspend fun listAutomations(): List<Automation> =
        get("/v1/automations")["automations"].arr.orEmpty().mapNotNull { it.obj?.let(::automationOf) }

    suspend fun automationRuns(automationId: String): List<AutomationRun> =
        get("/v1/automations/${enc(automationId)}/runs")["runs"].arr.orEmpty().mapNotNull { e ->
            val o = e.obj ?: return@mapNotNull null
            AutomationRun(
                o["id"].str ?: return@mapNotNull null, automationId, o["state"].str ?: o["status"].str ?: "queued",
                o["scheduledAt"].long ?: 0L, o["startedAt"].long, o["finishedAt"].long, o["sessionId"].str,
                o["errorCode"].str, o["errorMessage"].str ?: o["error"].str,
            )
        }

    /** The chat a run wrote to: its own, else the automation's existing one. */
    fun automationRunSession(run: AutomationRun, automation: Automation): String? =
        run.sessionId ?: automation.existingSessionId

    suspend fun runAutomationNow(automationId: String): JsonElement =
        post("/v1/automations/${enc(automationId)}/run", JsonObject(emptyMap()))

    suspend fun deleteAutomation(automationId: String) {
        delete("/v1/automations/${enc(automationId)}")
    }

    suspend fun setAutomationEnabled(automationId: String, enabled: Boolean) {
        post("/v1/automations/${enc(automationId)}", jsonOf("enabled" to enabled))
    }

    suspend fun setAutomationEnabled(automation: Automation, enabled: Boolean) = setAutomationEnabled(automation.id, enabled)

    suspend fun runAutomationNow(automation: Automation): JsonElement = runAutomationNow(automation.id)

    suspend fun deleteAutomation(automation: Automation) = deleteAutomation(automation.id)

    // ---- local cache by key ----

    /** Reads the cached JSON under [key] (a path below the account's cache folder). */
    fun readCache(key: String): JsonElement? = cacheFile(key)?.let(::readJsonFile)

    /** Writes [value] under [key]; false when there is no cache folder or the write failed. */
    fun writeCache(key: String, value: JsonElement): Boolean {
        val file = cacheFile(key) ?: return false
        return runCatching { writeJsonFile(file, value) }.isSuccess
    }

    // ---- me, friends and people files ----

    internal val _me = MutableStateFlow<People.Profile?>(null)
    /** This account's own profile. */
    val me: StateFlow<People.Profile?> = _me

    private val friendsCache = MutableStateFlow<List<People.Person>?>(null)

    /** The people this account is linked with, read from the relay. */
    suspend fun friends(): List<People.Person> {
        if (isPreview) return friendsCache.value.orEmpty()
        val list = get("/v1/zenmerex/people/friends")["friends"].arr.orEmpty().mapNotNull { People.parsePerson(it) }
        friendsCache.value = list
        runCatching { pinPeopleKeys(list) }
        _names.update { it + list.associate { p -> p.id to p.name } }
        _avatars.update { it + list.mapNotNull { p -> p.avatarUrl?.let { u -> p.id to u } } }
        return list
    }

    /** The keys of the people in [s] (or of all known people) that their messages are checked against. */
    fun peopleDirectory(s: SessionInfo? = null): PeopleKeys.Directory {
        var dir = PeopleKeys.Directory()
        val known = friendsCache.value.orEmpty()
        for (p in known) {
            val card = p.card ?: continue
            if (s == null || People.members(s.metadata).any { it.id == p.id }) dir = dir.with(p.id, card)
        }
        return dir
    }

    /** The current form of one message of a people chat, read again from the relay. */
    suspend fun currentPeopleRow(sid: String, id: String): RawMessage? {
        val json = try { get("/v1/sessions/${enc(sid)}/messages/${enc(id)}") } catch (e: HttpException) {
            if (e.isNotFound()) return null
            throw e
        }
        return json["message"].obj?.let { decryptRow(sid, it, cacheIt = true) }
    }

    /** Re-reads the profile when a reconnect may have missed a change to it. */
    suspend fun profileMayHaveChanged() {
        runCatching { loadProfile() }
    }

    /** A sealed file of a people chat, whole, opened with its key. */
    suspend fun peopleFile(sid: String?, ref: PeopleFiles.Ref): ByteArray {
        val sealed = if (isPreview) previewFiles[ref.blob] ?: error("Файл недоступен в демо") else Http.getBytes(url("/v1/zenmerex/blobs/${enc(ref.blob)}"), creds.token)
        val plain = PeopleFiles.open(ref.keyBytes(), sealed) ?: error("Файл не открылся")
        return plain
    }

    /**
     * Downloads a sealed people file into [target], opening it piece by piece; [progress] gets
     * (bytes so far, sealed size).
     */
    suspend fun peopleFileTo(place: String, ref: PeopleFiles.Ref, target: File, progress: (Long, Long) -> Unit = { _, _ -> }) {
        target.parentFile?.mkdirs()
        val part = File(target.parentFile, target.name + ".sealed")
        val request = Request.Builder().url(url("/v1/zenmerex/blobs/${enc(ref.blob)}"))
            .header("Authorization", "Bearer ${creds.token}").build()
        Http.client.newCall(request).await().use { response ->
            if (!response.isSuccessful) throw HttpException(response.code, response.body?.string().orEmpty())
            response.appendTo(part, 0L) { progress(it, ref.sealedSize) }
        }
        try {
            if (!PeopleFiles.openFile(ref, ref.keyBytes(), part, target)) error("Файл не открылся: $place")
        } finally {
            part.delete()
        }
    }

    // ---- achievements ----

    /** What the achievement facts are counted from: games, tables, assistants, groups, movies and plans. */
    fun achievementInputs(state: AchievementState, all: Boolean = false): AchievementFacts.Inputs =
        AchievementFacts.Inputs(
            state = state,
            now = System.currentTimeMillis(),
            games = games.items.value.values.map { it.item },
            tables = allTables.value.values.toList(),
            assistants = Assistants.list(_sessions.value.values, _settings.value).mapNotNull { a -> Assistants.avatarKey(a.session)?.let { AchievementFacts.AssistantSeen(it, a.session.createdAt) } },
            groups = _sessions.value.values.filter { People.isGroup(it) }.map { it.createdAt },
            movies = if (all || movies.loaded.value) movies.items.value.values.map { it.item } else null,
            plans = if (all || plans.loaded.value) plans.items.value.values.map { it.item } else null,
        )

    /** Counts the achievements now; returns what was newly earned. */
    suspend fun countAchievements(): List<Earned> = achievements.count(AchievementInputsRef(this))

    /** Publishes the whole earned set, so others can see this account's shelf. */
    suspend fun publishAchievements(earned: List<Earned>) {
        if (isPreview || _settings.value[ACHIEVEMENTS_HIDDEN].bool == true) return
        put("/v1/zenmerex/achievements", jsonOf("earned" to earned.map { jsonOf("id" to it.id, "at" to it.at) }))
    }

    /** Tells the assistants' chats about newly earned lines. */
    suspend fun tellAchievements(earned: List<Earned>) {
        if (earned.isEmpty() || isPreview) return
        post("/v1/zenmerex/achievements/told", jsonOf("earned" to earned.map { jsonOf("id" to it.id, "at" to it.at) }))
    }

    // ---- usage limits ----

    /** Whether the session's agent will go on by itself after its usage limit resets. */
    fun continuesByItself(s: SessionInfo): Boolean {
        if (_settings.value[UsageReset.SETTING_KEY].bool != true) return false
        val issue = s.usageLimitIssue ?: return false
        return UsageReset.autoContinues(issue, null)
    }

    // ---- message changes in a preview ----

    private fun previewDrop(sid: String, ids: Collection<String>, localIds: Collection<String>, seqs: Collection<Long>) {
        transcripts[sid]?.update { t -> t.copy(rows = t.rows.filterValues { it.id !in ids && it.localId !in localIds && it.seq !in seqs }) }
    }

    private fun previewChange(sid: String, m: RawMessage, kind: String, everyone: Boolean, at: Long) =
        MessageChanges.Change(at, sid, m.id, m.localId, m.seq, kind, if (everyone) "everyone" else "me", _me.value?.id ?: "me", at)

    /** A preview takes a deletion at once: the rows go and the change comes back confirmed. */
    internal fun previewDeleted(request: MessageChanges.Request): List<MessageChanges.Change> {
        val rows = transcripts[request.sessionId]?.value?.rows?.values.orEmpty()
            .filter { it.id in request.ids || it.localId in request.localIds || it.seq in request.seqs || request.range?.contains(it.seq) == true }
        previewDrop(request.sessionId, rows.map { it.id }, emptyList(), emptyList())
        return rows.map { previewChange(request.sessionId, it, "deleted", request.everyone, request.at) }
    }

    /** A preview takes an edit at once, as the row it was. */
    internal fun previewEdited(edit: MessageChanges.Edit): MessageChanges.EditAnswer =
        MessageChanges.EditAnswer(edit.id, edit.seq, edit.localId, edit.at)

    internal fun previewPurged(sid: String, batch: String): List<MessageChanges.Change> = emptyList()

    internal fun previewRestored(sid: String, batch: String): List<MessageChanges.Change> = emptyList()

    /** Reads an edited row again; true when its new form is there to show. */
    internal suspend fun readEdited(e: MessageChanges.Edited): Boolean {
        val row = currentPeopleRow(e.sessionId, e.messageId) ?: return false
        return row.seq == e.seq
    }

    // ---- uploads to a session's machine ----

    /** An upload under way to a session's machine: enough to resume it. */
    class MachineUpload(val uploadId: String, val chunkSize: Int, val recipient: ByteArray, var sent: Long = 0L)

    /** The machine refused a piece of an upload. */
    class MachineUploadRefused(message: String) : Exception(message)

    /** The machine takes files only up to [maxBytes]. */
    class MachineFileTooBig(message: String, val maxBytes: Long?) : Exception(message) {
        companion object {
            /** The refusal for a file over the machine's limit, or null for any other error. */
            fun of(error: String?, upload: Boolean, maxBytes: Long?): MachineFileTooBig? {
                if (error == null || !(error.contains("too large", true) || error.contains("too_large", true) || error.contains("too big", true))) return null
                val limit = maxBytes?.let { " (до ${it / (1024 * 1024)} МБ)" }.orEmpty()
                return MachineFileTooBig(if (upload) "Файл слишком большой для компьютера$limit" else "Файл на компьютере слишком большой$limit", maxBytes)
            }
        }
    }

    /** A file that reached the session's machine. */
    data class UploadedFile(val name: String, val path: String, val size: Long, val sha256: String?, val mime: String)

    private val uploads = ConcurrentHashMap<String, MachineUpload>()

    /** Sends [file] to the session's machine, resuming an interrupted upload of the same id. */
    suspend fun uploadFile(sessionId: String, uploadId: String, name: String, mime: String, file: File, progress: (Long) -> Unit): UploadedFile =
        uploadAttachment(
            file, uploads[uploadId], { up -> if (up == null) uploads.remove(uploadId) else uploads[uploadId] = up },
            sessionId, uploadId, name, mime, progress,
        )

    // ---- search ----

    /** A message that matched a search. */
    data class SearchHit(val sessionId: String, val seq: Long, val role: String?, val snippet: String, val ts: Double?) {
        val id: String get() = "$sessionId:$seq"
        val at: Long get() = ts?.toLong() ?: 0L
        val title: String get() = snippet
    }

    /** Serialises the relay's heavier reads (transcript dumps). */
    internal val controlMutex = Mutex()

    /** A plain-text GET; [text] is null when the relay had nothing there. */
    class TextResponse(val code: Int, val text: String?)

    internal suspend fun getText(path: String): TextResponse {
        val request = Request.Builder().url(url(path)).header("Authorization", "Bearer ${creds.token}").build()
        return Http.client.newCall(request).await().use { r ->
            TextResponse(r.code, if (r.isSuccessful) r.body?.string() else null)
        }
    }

    /** Makes sure the session's key is at hand before its rows are opened. */
    internal suspend fun ensureSessionCipher(sid: String) {
        val s = _sessions.value[sid]
        if (s == null || (s.cipher == null && s.encryptionMode != "plain")) refreshSession(sid)
    }

    /** Adds a hit for each row of [sid] whose text holds every term. */
    internal fun matchRows(sid: String, rows: Collection<RawMessage>, terms: List<String>, out: MutableList<SearchHit>) {
        for (r in rows) {
            val text = extractText(r.body) ?: continue
            val low = text.lowercase(Locale.ROOT)
            if (terms.all { low.contains(it) }) {
                val at = low.indexOf(terms.first())
                val from = maxOf(0, at - 40)
                val snippet = (if (from > 0) "…" else "") + text.substring(from, minOf(text.length, at + 120)).replace('\n', ' ')
                out += SearchHit(sid, r.seq, r.role, snippet, r.createdAt.toDouble())
            }
        }
    }

    /** Messages holding every word of [query]; [deep] also reads every chat's whole transcript. */
    suspend fun searchMessages(query: String, deep: Boolean = false): List<SearchHit> = searchMessagesBody(query, deep)

    // ---- images an agent made ----

    /** What was last found in a thread's image folder, and for which request. */
    class GeneratedImageList(val generation: Long, val files: List<FsEntry>)

    internal val generatedImageLists = ConcurrentHashMap<String, GeneratedImageList>()
    private val imageGeneration = AtomicLong()

    /** Images the session's Codex thread made on its machine; [fresh] scans again. */
    suspend fun generatedImages(sessionId: String, fresh: Boolean): List<FsEntry> {
        val s = _sessions.value[sessionId] ?: return emptyList()
        val mid = s.machineId ?: return emptyList()
        val home = _machines.value[mid]?.homeDir ?: return emptyList()
        val thread = s.metadata["codexSessionId"].str ?: s.metadata["providerSessionId"].str ?: return emptyList()
        val key = "$mid:$thread"
        if (!fresh) generatedImageLists[key]?.let { return it.files }
        return coroutineScope { GeneratedImagesFlightFetch(this@HappierClient, mid, home, thread, key, imageGeneration.incrementAndGet())(this) }
    }

    // ---- session controls ----

    private fun stamp(): Long = System.currentTimeMillis()

    /** Picks the session's model; "default" drops the override. */
    suspend fun setModel(sid: String, modelId: String) {
        updateMetadata(sid) { m ->
            m.with("modelOverrideV1", if (modelId == "default") null else jsonOf("modelId" to modelId, "updatedAt" to stamp()))
        }
    }

    suspend fun setPermissionMode(sid: String, mode: String) {
        updateMetadata(sid) { it.with("permissionMode", JsonPrimitive(mode)).with("permissionModeUpdatedAt", JsonPrimitive(stamp())) }
    }

    suspend fun setSessionPermission(sid: String, mode: String) = setPermissionMode(sid, mode)

    /** Gives the session the rights of [option]. */
    suspend fun grant(info: SessionInfo, option: PermissionOption) = setPermissionMode(info.id, option.id)

    /** Gives full rights in every chat of the same assistant as [info]. */
    suspend fun grantEverywhere(info: SessionInfo) {
        val key = Assistants.avatarKey(info)
        val chats = if (key == null) listOf(info) else _sessions.value.values.filter { Assistants.avatarKey(it) == key }
        for (s in chats) setPermissionMode(s.id, "bypassPermissions")
    }

    suspend fun setAgentMode(sid: String, mode: String) {
        updateMetadata(sid) { it.with("sessionModeOverrideV1", jsonOf("modeId" to mode, "updatedAt" to stamp())) }
    }

    /** Sets one of the agent's config options; an empty value drops the override. */
    suspend fun setConfigOption(sid: String, key: String, value: String) {
        updateMetadata(sid) { m ->
            val block = m["sessionConfigOptionOverridesV1"].obj ?: JsonObject(emptyMap())
            val overrides = (block["overrides"].obj ?: JsonObject(emptyMap()))
                .with(key, if (value.isEmpty()) null else jsonOf("value" to value, "updatedAt" to stamp()))
            m.with("sessionConfigOptionOverridesV1", block.with("overrides", overrides))
        }
    }

    suspend fun setSubagents(sid: String, on: Boolean) {
        updateMetadata(sid) { it.with(Subagents.META, jsonOf("allowed" to on, "updatedAt" to stamp())) }
    }

    suspend fun setWriteAsMe(sid: String, on: Boolean) {
        updateMetadata(sid) { it.with(WriteAsMe.META, jsonOf("allowed" to on, "updatedAt" to stamp())) }
    }

    suspend fun setPlanFirst(sid: String, on: Boolean) {
        updateMetadata(sid) { PlanFirst.apply(it, on, stamp()) }
    }

    /** Sets or changes the session's goal; null fields stay as they are. */
    suspend fun setGoal(sid: String, objective: String? = null, status: String? = null, tokenBudget: Long? = null, clearTokenBudget: Boolean = false) {
        sessionRpc(sid, "zenmerex.goal.set", jsonOf(
            "objective" to objective, "status" to status, "tokenBudget" to tokenBudget, "clearTokenBudget" to clearTokenBudget,
        ), 20_000L)
        refreshSession(sid)
    }

    suspend fun clearGoal(sid: String) {
        sessionRpc(sid, "zenmerex.goal.clear", jsonOf(), 20_000L)
        refreshSession(sid)
    }

    /** Answers the agent's permission request [requestId]. */
    suspend fun respondPermission(sid: String, requestId: String, allow: Boolean) {
        sessionRpc(sid, "permission", jsonOf("id" to requestId, "approved" to allow), 20_000L)
        refreshSession(sid)
    }

    /** Starts a new session on the same machine and folder, holding the rows up to [upToSeq]. */
    suspend fun forkSession(sid: String, upToSeq: Long): String {
        val r = post("/v1/zenmerex/sessions/${enc(sid)}/fork", jsonOf("upToSeq" to upToSeq))
        val s = r["session"].obj?.let(::sessionOf) ?: error("Сервер не создал копию чата")
        _sessions.update { it + (s.id to s) }
        return s.id
    }

    /** Drops the turns after [upToSeq] (all when null) on the agent's side. */
    suspend fun rollback(sid: String, upToSeq: Long?) {
        sessionRpc(sid, "zenmerex.turns.rollback", jsonOf("upToSeq" to upToSeq), 30_000L)
        loadLatest(sid)
    }

    suspend fun retryTurn(sid: String) {
        sessionRpc(sid, "zenmerex.turns.retry", jsonOf(), 30_000L)
    }

    /** Makes this device the one steering the session. */
    suspend fun takeControl(sid: String) {
        sessionRpc(sid, "zenmerex.control.take", jsonOf(), 20_000L)
        refreshSession(sid)
    }

    /** Schedules the continuation after the usage limit resets. */
    suspend fun continueAfterLimit(sid: String) {
        val at = limitHoldUntil(sid) ?: UsageReset.estimate(_sessions.value[sid]?.usageLimitIssue, null) ?: stamp()
        schedule(sid, UsageReset.PAUSE_TEXT, at + UsageReset.MARGIN_MS, afterUsageReset = true)
    }

    suspend fun continueAfterReset(sid: String) = continueAfterLimit(sid)

    /** Drops the continuation that waits for the usage limit to reset. */
    suspend fun cancelContinuation(sid: String) {
        refreshScheduled(sid)
        scheduled(sid).value.filter { it.trigger == "usage_reset" && it.status == "scheduled" }.forEach { cancelScheduled(sid, it.localId) }
    }

    /** Pauses the agent until its usage windows reset. */
    suspend fun pauseUntilReset(sid: String) {
        stopAgent(sid)
        val at = UsageReset.estimate(_sessions.value[sid]?.usageLimitIssue, null) ?: (stamp() + 5 * 60 * 60_000L)
        schedule(sid, UsageReset.PAUSE_TEXT, at + UsageReset.MARGIN_MS, localId = UsageReset.PAUSE_PREFIX + UUID.randomUUID(), afterUsageReset = true)
    }

    /** Ends a pause at once: its scheduled continuation is sent now. */
    suspend fun resumeFromPause(sid: String) {
        refreshScheduled(sid)
        val paused = scheduled(sid).value.filter { it.localId.startsWith(UsageReset.PAUSE_PREFIX) && it.status == "scheduled" }
        if (paused.isEmpty()) enqueue(sid, UsageReset.PAUSE_TEXT) else paused.forEach { sendScheduledNow(sid, it.localId) }
    }

    // ---- pending queue edits ----

    suspend fun editPending(sid: String, item: PendingItem, text: String) {
        val delivery = Delivery.entries.firstOrNull { it.requestedAction == item.requestedAction } ?: Delivery.Queue
        val meta = item.raw["meta"].obj.orEmpty().filterKeys { it != "displayText" && it != "sentFrom" }
        applyPending(sid, put("/v1/zenmerex/sessions/${enc(sid)}/pending/${enc(item.localId)}",
            buildPendingBody(sid, text, delivery, null, meta, item.localId)))
    }

    suspend fun removePending(sid: String, localId: String) = deletePending(sid, localId)

    suspend fun reorderPending(sid: String, ids: List<String>) {
        applyPending(sid, post("/v1/zenmerex/sessions/${enc(sid)}/pending/order", jsonOf("localIds" to ids)))
    }

    suspend fun setPendingAction(sid: String, localId: String, action: String) {
        applyPending(sid, post("/v1/zenmerex/sessions/${enc(sid)}/pending/${enc(localId)}/action", jsonOf("requestedAction" to action)))
    }

    /** Sends a blocked queued message again. */
    suspend fun retryBlockedPending(sid: String, item: PendingItem) = setPendingAction(sid, item.localId, item.requestedAction ?: "send_now")

    /** Queues a stuck message again under a new id and drops the old one. */
    suspend fun resendPendingAsNew(sid: String, localId: String) {
        val item = pending(sid).value.firstOrNull { it.localId == localId } ?: run { refreshPending(sid); pending(sid).value.firstOrNull { it.localId == localId } }
            ?: error("Сообщение уже ушло")
        enqueue(sid, item.text, Delivery.Send, meta = item.raw["meta"].obj.orEmpty().filterKeys { it != "sentFrom" })
        deletePending(sid, localId)
    }

    suspend fun editScheduled(sid: String, item: ScheduledItem, text: String? = null, deliverAt: Long? = null) {
        applyScheduled(sid, put("/v1/zenmerex/sessions/${enc(sid)}/scheduled/${enc(item.localId)}",
            buildScheduledBody(sid, text ?: item.text, deliverAt ?: item.deliverAt, null,
                item.raw["meta"].obj.orEmpty().filterKeys { it != "displayText" && it != "sentFrom" }, item.localId, item.trigger == "usage_reset")))
    }

    // ---- reactions, export, reading windows ----

    /** Puts the owner's [emoji] (blank: none) on a message of session [sid]: a reaction row (Reactions.record) that Reactions.collect reads. */
    suspend fun react(sid: String, target: Reactions.Target, emoji: String) {
        val id = UUID.randomUUID().toString()
        post("/v1/sessions/${enc(sid)}/messages", jsonOf("localId" to id, "content" to sealContent(sid, Reactions.record(emoji, target, Reactions.USER, null, id))))
        loadLatest(sid)
    }

    /** Every row of a session, oldest first; false when only the latest part could be read. */
    suspend fun exportRows(sid: String, cap: Int = 5_000): Pair<List<RawMessage>, Boolean> {
        val out = mutableListOf<RawMessage>()
        var before: Long? = null
        while (out.size < cap) {
            val (rows, more) = fetchRows(sid, beforeSeq = before, limit = PAGE)
            out += rows
            if (!more || rows.isEmpty()) return out.sortedBy { it.seq } to true
            before = rows.minOf { it.seq }
        }
        return out.sortedBy { it.seq } to false
    }

    private val olderReaders = ConcurrentHashMap<Any, Pair<String, Any?>>()

    /** Notes that [token] is reading [chat] above its newest rows (null: it stopped). */
    fun readingOlder(token: Any, chat: String?, range: Any? = null, scrolling: Boolean = false) {
        if (chat == null) olderReaders.remove(token) else olderReaders[token] = chat to range
    }

    /** Opens a reading window of [sid] around [seq] for [reader]; null on success, else why not. */
    suspend fun showAround(sid: String, seq: Long, reader: Any): String? = try {
        val older = fetchRows(sid, beforeSeq = seq + 1, limit = PAGE / 2)
        val newer = fetchRows(sid, afterSeq = seq, limit = PAGE / 2)
        val rows = (older.first + newer.first).associateBy { it.id }
        transcriptFlow(sid).update { it.copy(window = ReadWindow(rows, emptyMap(), older.second, it.refreshes, owner = reader)) }
        if (rows.values.none { it.seq == seq }) "сообщение не найдено" else null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ErrorText.of(e)
    }

    /** What [reader] sees of [t]: its reading window when it has one there. */
    fun shownTo(t: Transcript, reader: Any): Transcript = if (t.window?.owner == reader) t.shown else t

    /** Closes [reader]'s reading window of [sid]. */
    fun leaveWindow(sid: String, reader: Any) {
        transcripts[sid]?.update { if (it.window?.owner == reader) it.copy(window = null) else it }
    }

    // ---- forgotten messages (the chat's trash) ----

    suspend fun chatTrash(sid: String): JsonElement = get("/v1/zenmerex/sessions/${enc(sid)}/trash")

    /** The rows of one trashed batch, or null when the relay no longer has it. */
    suspend fun chatTrashMessages(sid: String, batch: String): List<RawMessage>? {
        val r = try { get("/v1/zenmerex/sessions/${enc(sid)}/trash/${enc(batch)}") } catch (e: HttpException) {
            if (e.isNotFound()) return null
            throw e
        }
        return r["messages"].arr.orEmpty().mapNotNull { it.obj?.let { o -> decryptRow(sid, o, cacheIt = false) } }
    }

    suspend fun purgeChatTrash(sid: String, batch: String): MessageChanges.Outcome = messageChanges.purge(sid, batch)

    suspend fun restoreChatTrash(sid: String, batch: String): MessageChanges.Outcome = messageChanges.restore(sid, batch)

    // ---- agent start-up and machine readiness ----

    /** Asks the session's machine to fix a start-up issue (install, sign in, update). */
    suspend fun repairStartupIssue(session: SessionInfo, issue: StartupIssue) {
        val machine = session.machineId ?: error("Чат без компьютера")
        machineRpc(machine, "zenmerex.startup.repair", jsonOf("sessionId" to session.id, "issue" to issue.code), 120_000L)
        refreshSession(session.id)
    }

    /** Waits until the session's machine is online and its agent runs, telling each phase. */
    suspend fun machineReady(sid: String, onPhase: (String) -> Unit) {
        val s = _sessions.value[sid] ?: refreshSession(sid) ?: error("Чат не найден")
        val mid = s.machineId ?: error("Чат без компьютера")
        onPhase("Проверяю компьютер…")
        val m = _machines.value[mid] ?: run { refreshMachines(); _machines.value[mid] } ?: error("Компьютер не найден")
        if (!m.active) error("Компьютер ${m.host} не на связи")
        if (!s.active) {
            onPhase("Запускаю агента…")
            resumeSession(sid)
        }
    }

    /** Readies the session for incoming attachments: its machine up and its agent running. */
    suspend fun prepareSessionForAttachments(sid: String, status: (String) -> Unit) = machineReady(sid, status)

    /** Fetches an attachment of the session from its machine into a temporary file. */
    suspend fun attachmentFile(sid: String, ref: AttachmentRef): File {
        val machine = _sessions.value[sid]?.machineId ?: error("Чат без компьютера")
        val out = File.createTempFile("attachment", "." + ref.name.substringAfterLast('.', "bin"), mediaDir?.also { it.mkdirs() })
        out.outputStream().use { downloadFile(sid, machine, ref.path ?: error("У вложения нет пути"), it, PeopleFiles.MAX_BYTES) }
        return out
    }

    /** Has the session's machine transcribe a voice attachment. */
    suspend fun transcribe(sid: String, ref: PeopleFiles.Ref, file: File): String {
        val machine = _sessions.value[sid]?.machineId ?: error("Чат без компьютера")
        val r = machineRpc(machine, "zenmerex.stt.transcribe", jsonOf("audioBase64" to B64.enc(file.readBytes()), "mime" to ref.mime), 120_000L)
        return r["text"].str ?: error(r["error"].str ?: "Компьютер не распознал запись")
    }

    /**
     * Downloads [path] from [machineId] into [out] in pieces, through session [sid]'s channel,
     * up to [maxBytes].
     */
    suspend fun downloadFile(sid: String?, machineId: String, path: String, out: OutputStream, maxBytes: Long = PeopleFiles.MAX_BYTES, progress: (Long, Long) -> Unit = { _, _ -> }) {
        val first = machineRpc(machineId, "fs.stat", jsonOf("path" to path), 30_000L)
        checkFs(first, path)
        val size = first["size"].long ?: 0L
        if (size > maxBytes) throw MachineFileTooBig("Файл на компьютере слишком большой", maxBytes)
        out.let { sink ->
            var offset = 0L
            while (offset < size) {
                val r = machineRpc(machineId, "fs.readRange", jsonOf("path" to path, "offset" to offset, "length" to CHUNK), 60_000L)
                checkFs(r, path)
                val bytes = B64.dec(r["content"].str ?: error("Компьютер не отдал файл"))
                if (bytes.isEmpty()) break
                sink.write(bytes)
                offset += bytes.size
                progress(offset, size)
            }
        }
    }

    /** The files under [root] on [machineId], relative to it, for @-suggestions. */
    suspend fun projectFiles(machineId: String, root: String): List<String> =
        machineRpc(machineId, "zenmerex.files.project", jsonOf("root" to root, "limit" to 2_000), 20_000L)["files"].arr.orEmpty().mapNotNull { it.str }

    suspend fun createDirectory(machineId: String, path: String) = fsMkdir(machineId, path)

    /** Machine folders opened lately, newest first (machine id, path). */
    fun recentPaths(): List<Pair<String, String>> =
        _sessions.value.values.sortedByDescending { it.updatedAt }.mapNotNull { s -> s.machineId?.let { m -> s.path?.let { p -> m to p } } }

    // ---- runs inside a session ----

    /** Starts a side run of [agentId] in the session. */
    suspend fun startRun(sid: String, agentId: String, intent: String, text: String, permissionMode: String, bindings: JsonObject? = null): JsonElement =
        sessionRpc(sid, "zenmerex.runs.start", jsonOf(
            "agent" to agentId, "intent" to intent, "text" to text, "permissionMode" to permissionMode, "bindings" to bindings,
        ), 60_000L)

    suspend fun stopRun(sid: String, runId: String) {
        sessionRpc(sid, "zenmerex.runs.stop", jsonOf("runId" to runId), 20_000L)
    }

    /** Stops every working agent on every machine. */
    suspend fun stopAllAgents(): StopAllOutcome = coroutineScope {
        val answers = _machines.value.values.filter { !it.revoked }.map { m -> async { StopAllAgentsAnswer(this@HappierClient, m)() } }.map { it.await() }
        StopAllOutcome(answers.sumOf { it.first }, answers.mapNotNull { it.second })
    }

    /** Holds (or lets go) the agents of the given task chats. */
    suspend fun holdTaskAgents(sessionIds: List<String>, hold: Boolean) {
        for ((machine, ids) in sessionIds.groupBy { _sessions.value[it]?.machineId }) {
            if (machine == null) continue
            machineRpc(machine, "zenmerex.agents.hold", jsonOf("action" to if (hold) "hold" else "release", "sessions" to ids), 30_000L)
        }
    }

    // ---- session list changes ----

    /** Deletes a session on the relay. */
    suspend fun deleteSession(sid: String) {
        delete("/v1/sessions/${enc(sid)}")
        _sessions.update { it - sid }
        transcripts.remove(sid)
    }

    /** Takes a chat off this account's list (as People.deleted reads it); a new message brings it back. */
    suspend fun hideSession(sid: String) = deletePeopleChat(sid)

    suspend fun archiveSession(sid: String) = archive(sid, true)

    /** Pinned chats and folders, by key, with when they were pinned. */
    val pins: StateFlow<Map<String, Long>> by lazy {
        accountSettings.map { s -> s["pinsV1"].obj?.mapNotNull { (k, v) -> v.long?.let { k to it } }?.toMap().orEmpty() }
            .stateIn(scope, SharingStarted.Eagerly, emptyMap())
    }

    suspend fun setPinned(key: String, pinned: Boolean) {
        updateAccountSettings { s -> s.with("pinsV1", (s["pinsV1"].obj ?: JsonObject(emptyMap())).with(key, if (pinned) JsonPrimitive(stamp()) else null)) }
    }

    /** Pins a people chat where the people list reads its pins (People.pins). */
    suspend fun pinSession(sid: String, pinned: Boolean) = updateAccountSettings { People.pins.withPinned(it, sid, pinned) }

    // ---- premium and badges ----

    private val _premium = MutableStateFlow<Premium.State?>(null)
    val premium: StateFlow<Premium.State?> = _premium

    private val _badges = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    /** The badges other people show, by person id. */
    val badges: StateFlow<Map<String, List<String>>> = _badges

    suspend fun loadPremium() {
        if (isPreview) return
        val r = get("/v1/zenmerex/premium")
        _premium.value = Premium.parse(r["premium"] ?: r, r["admin"].bool == true)
        r["badges"].obj?.let { b -> _badges.value = b.mapValues { (_, v) -> v.arr.orEmpty().mapNotNull { it.str } } }
    }

    /** Every account, for the admin's premium page. */
    suspend fun premiumAccounts(): List<Premium.Account> =
        get("/v1/zenmerex/admin/premium/accounts")["accounts"].arr.orEmpty().mapNotNull { Premium.parseAccount(it) }

    suspend fun grantPremium(accountId: String, until: Long?, badge: String?) {
        post("/v1/zenmerex/admin/premium/grant", jsonOf("accountId" to accountId, "until" to until, "forever" to (until == null), "badge" to badge))
    }

    suspend fun revokePremium(accountId: String) {
        post("/v1/zenmerex/admin/premium/revoke", jsonOf("accountId" to accountId))
    }

    /** Tells the relay which accounts the admin saw, so it can forget the gone ones. */
    suspend fun noteGone(accountIds: List<String>) {
        post("/v1/zenmerex/admin/premium/seen", jsonOf("accountIds" to accountIds))
    }

    suspend fun badgeCategories(): List<Premium.Category> =
        get("/v1/zenmerex/admin/badges")["categories"].arr.orEmpty().mapNotNull { Premium.parseCategory(it) }

    suspend fun createBadgeCategory(label: String, color: String): Premium.Category? =
        Premium.parseCategory(post("/v1/zenmerex/admin/badges", jsonOf("label" to label, "color" to color))["category"])

    suspend fun updateBadgeCategory(id: String, label: String?, color: String?): Premium.Category? =
        Premium.parseCategory(post("/v1/zenmerex/admin/badges/${enc(id)}", jsonOf("label" to label, "color" to color))["category"])

    /** Creates the category when [id] is null, else changes it. */
    suspend fun saveBadgeCategory(id: String?, label: String, color: String): Premium.Category? =
        if (id == null) createBadgeCategory(label, color) else updateBadgeCategory(id, label, color)

    suspend fun deleteBadgeCategory(id: String) {
        delete("/v1/zenmerex/admin/badges/${enc(id)}")
    }

    // ---- invites ----

    /** This account's invites; null when the relay has no invites. */
    suspend fun invites(): List<Invites.Invite>? = try {
        get("/v1/zenmerex/invites")["invites"].arr.orEmpty().mapNotNull { Invites.parse(it) }
    } catch (e: HttpException) {
        if (e.isNotFound()) null else throw e
    }

    /** A new invite: its code and when it expires. */
    suspend fun createInvite(note: String?): Pair<String, Long> {
        val r = post("/v1/zenmerex/invites", jsonOf("note" to note))
        return (r["code"].str ?: error("Сервер не выдал приглашение")) to (r["expiresAt"].long ?: 0L)
    }

    // ---- machines: removal and diagnostics ----

    /** Where the removal of a machine stands. */
    enum class MachineRemoval { Removing, Removed, Pending, Failed }

    private val _machineRemovals = MutableStateFlow<Map<String, MachineRemoval>>(emptyMap())
    val machineRemovals: StateFlow<Map<String, MachineRemoval>> = _machineRemovals

    /** Removes a machine from the account, following the removal in [machineRemovals]. */
    fun removeMachine(info: MachineInfo) = removeOfflineMachine(info.id)

    fun removeOfflineMachine(machineId: String) {
        _machineRemovals.update { it + (machineId to MachineRemoval.Removing) }
        scope.launch {
            val state = try {
                val r = delete("/v1/machines/${enc(machineId)}")
                if (r["removed"].bool == false) MachineRemoval.Removed else {
                    _machines.update { it - machineId }
                    MachineRemoval.Removed
                }
            } catch (e: HttpException) {
                if (e.isNotFound() || e.code == 405) MachineRemoval.Pending else MachineRemoval.Failed
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                MachineRemoval.Failed
            }
            _machineRemovals.update { it + (machineId to state) }
        }
    }

    /** The machine's own report about itself, for a bug report. */
    suspend fun machineDiagnostics(machineId: String): JsonElement =
        machineRpc(machineId, "zenmerex.diagnostics", jsonOf(), 30_000L)

    /** The last lines of a log file on the machine. */
    suspend fun machineLogTail(machineId: String, path: String, lines: Int = 400): String =
        machineRpc(machineId, "zenmerex.logs.tail", jsonOf("path" to path, "lines" to lines), 30_000L)["text"].str ?: ""

    // ---- shared MCP servers ----

    /** An MCP server the account shares with its computers. */
    data class CatalogMcp(
        val id: String,
        val name: String,
        val command: String?,
        val args: List<String>,
        val url: String?,
        val env: Map<String, String>,
        val enabled: Boolean,
    )

    suspend fun mcpServers(): List<CatalogMcp> = get("/v1/zenmerex/mcp")["servers"].arr.orEmpty().mapNotNull { e ->
        CatalogMcp(
            e["id"].str ?: return@mapNotNull null, e["name"].str ?: "", e["command"].str,
            e["args"].arr.orEmpty().mapNotNull { it.str }, e["url"].str,
            e["env"].obj?.mapNotNull { (k, v) -> v.str?.let { k to it } }?.toMap().orEmpty(), e["enabled"].bool ?: true,
        )
    }

    suspend fun addMcpServer(name: String, description: String?, command: String?, args: List<String>, url: String?, env: Map<String, String>) {
        post("/v1/zenmerex/mcp", jsonOf(
            "name" to name, "description" to description, "command" to command, "args" to args, "url" to url,
            "env" to JsonObject(env.mapValues { JsonPrimitive(it.value) }),
        ))
    }

    suspend fun deleteMcpServer(id: String) {
        delete("/v1/zenmerex/mcp/${enc(id)}")
    }

    suspend fun setMcpEnabled(id: String, on: Boolean) {
        post("/v1/zenmerex/mcp/${enc(id)}", jsonOf("enabled" to on))
    }

    // ---- bug report, account ----

    /** Sends a bug report with its files to the public report receiver. */
    suspend fun sendBugReport(form: JsonObject, parts: List<BugReports.Part>, device: String, progress: (Long, Long) -> Unit): BugReports.Sent =
        BugReports.send(BugReports.receiverFor(Invites.publicServer(creds.serverUrl)), form, parts, BugReportTransport(this, device), UUID.randomUUID().toString(), progress)

    /** Deletes this account on the relay. */
    suspend fun deleteAccount() {
        delete("/v1/account")
        stop(true)
    }

    suspend fun setAutoContinueAfterLimit(on: Boolean) {
        updateAccountSettings { it.with(UsageReset.SETTING_KEY, JsonPrimitive(on)) }
    }

    /** Sets the memory trace (what memory recalled, per message) and how it is shown. */
    suspend fun setMemoryTrace(settings: MemoryTraces.Settings) {
        updateAccountSettings { MemoryTraces.withSettings(it, settings) }
    }

    /** The relay's feature switches (`GET /v1/features`). */
    val features: StateFlow<JsonElement> by lazy {
        val flow = MutableStateFlow<JsonElement>(JsonObject(emptyMap()))
        if (!isPreview) scope.launch { runCatching { flow.value = get("/v1/features") } }
        flow
    }

    // ---- provider usage ----

    private val _usage = MutableStateFlow<Map<String, ProviderUsage>>(emptyMap())
    /** The last usage readings of the agents' subscriptions, by record id. */
    val usage: StateFlow<Map<String, ProviderUsage>> = _usage

    private val _usageErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    /** The last failed reading per "provider:machine", as its error code. */
    val usageErrors: StateFlow<Map<String, String>> = _usageErrors
    private var usageReadAt = 0L

    /** Reads the usage again when the last reading is older than [maxAgeMs]. */
    suspend fun refreshUsageIfStale(maxAgeMs: Long = 5 * 60_000L) {
        if (isPreview || stamp() - usageReadAt < maxAgeMs) return
        val r = get("/v1/zenmerex/usage")
        _usage.value = r["records"].arr.orEmpty().mapNotNull { e ->
            val id = e["id"].str ?: return@mapNotNull null
            val v = e["value"].str?.let { AccountScoped.open(it, creds.machineKey, AccountScoped.KIND_PROVIDER_USAGE) } ?: return@mapNotNull null
            ProviderUsage.parse(id, v, e["meta"])?.let { id to it }
        }.toMap()
        _usageErrors.value = r["errors"].obj?.mapNotNull { (k, v) -> v.str?.let { k to it } }?.toMap().orEmpty()
        usageReadAt = stamp()
    }

    /** The newest reading for the session's agent on its machine. */
    fun usageFor(session: SessionInfo): ProviderUsage? {
        val provider = session.agent?.id ?: return null
        return _usage.value.values.filter { it.providerId == provider && (it.machineId == null || it.machineId == session.machineId) }
            .maxByOrNull { it.fetchedAt }
    }

    // ---- people: chats and friends ----

    private suspend fun sessionFrom(r: JsonElement): String {
        val s = r["session"].obj?.let(::sessionOf) ?: error("Сервер не открыл чат")
        _sessions.update { it + (s.id to s) }
        return s.id
    }

    /** The one-to-one chat with [person], opened on the relay when it is not there yet. */
    suspend fun peopleChat(person: People.Person): String =
        _sessions.value.values.firstOrNull { People.isChat(it) && !People.isGroup(it) && People.peerOf(it, _me.value?.id)?.id == person.id }?.id
            ?: sessionFrom(post("/v1/zenmerex/people/chats", jsonOf("personId" to person.id)))

    suspend fun openChat(person: People.Person): String = peopleChat(person)

    /** The account's own "saved messages" chat. */
    suspend fun savedChat(): String =
        _sessions.value.values.firstOrNull { it.metadata[People.META]["kind"].str == People.SAVED_KIND }?.id
            ?: sessionFrom(post("/v1/zenmerex/people/saved", jsonOf()))

    /** The people chat the user has open now, so its messages are not notified. */
    val openPeopleChat = MutableStateFlow<String?>(null)

    /** People chats with an unread mention of this account. */
    val mentionChats = MutableStateFlow<Set<String>>(emptySet())

    /** Deletes a people chat for this account: its rows up to now are hidden. */
    suspend fun deletePeopleChat(sid: String) {
        val upTo = _sessions.value[sid]?.seq ?: 0L
        updateAccountSettings { People.withDeleted(it, sid, upTo) }
    }

    /** Asks [personId] to be friends; the answer is the person as the relay now sees them. */
    suspend fun addFriend(personId: String): People.Person? {
        val p = People.parsePerson(post("/v1/zenmerex/people/friends", jsonOf("personId" to personId))["person"])
        runCatching { friends() }
        return p
    }

    suspend fun addFriend(person: People.Person): People.Person? = addFriend(person.id)

    suspend fun removeFriend(personId: String) {
        delete("/v1/zenmerex/people/friends/${enc(personId)}")
        friendsCache.update { it?.filter { p -> p.id != personId } }
    }

    suspend fun blockPerson(personId: String, name: String) {
        post("/v1/zenmerex/people/block", jsonOf("personId" to personId, "block" to true))
        updateAccountSettings { People.withBlocked(it, personId, true, name) }
    }

    suspend fun unblockPerson(personId: String) {
        post("/v1/zenmerex/people/block", jsonOf("personId" to personId, "block" to false))
        updateAccountSettings { People.withBlocked(it, personId, false) }
    }

    /** What scanning a friend's card came to. */
    sealed interface FriendScan {
        data class Added(val person: People.Person) : FriendScan
        /** The card is this account's own. */
        data object Mine : FriendScan
        /** The card's person lives on another relay. */
        data class OtherServer(val card: FriendInvite.Card) : FriendScan
        /** No such person here, or ([wrongKey]) someone with that name but another key. */
        data class NotFound(val card: FriendInvite.Card, val wrongKey: Boolean) : FriendScan
    }

    /** This account's friend card, to show as a code. */
    suspend fun friendCard(): FriendInvite.Card =
        FriendInvite.parse(get("/v1/zenmerex/people/card")["link"].str ?: "") ?: error("Сервер не выдал карточку")

    /** A link that makes whoever opens it this account's friend. */
    suspend fun invite(): String = post("/v1/zenmerex/people/invite", jsonOf())["link"].str ?: error("Сервер не выдал ссылку")

    suspend fun addFriendByCard(card: FriendInvite.Card): FriendScan {
        if (card.homes.none { hostIs(it.relay) }) return FriendScan.OtherServer(card)
        val r = post("/v1/zenmerex/people/friends/card", jsonOf("card" to card.link()))
        if (r["mine"].bool == true) return FriendScan.Mine
        val p = People.parsePerson(r["person"]) ?: return FriendScan.NotFound(card, r["wrongKey"].bool == true)
        runCatching { friends() }
        return FriendScan.Added(p)
    }

    private fun hostIs(relay: String?): Boolean =
        relay == null || relay.trimEnd('/').equals(creds.serverUrl.trimEnd('/'), ignoreCase = true)

    // ---- people: profile and photos ----

    suspend fun setName(name: String) {
        val first = name.substringBefore(' ').trim()
        val last = name.substringAfter(' ', "").trim().ifBlank { null }
        post("/v1/account/profile", jsonOf("firstName" to first, "lastName" to last))
        loadProfile()
    }

    suspend fun setUsername(username: String) {
        post("/v1/account/username", jsonOf("username" to username))
        loadProfile()
    }

    /** Every person's profile photos, by person id (newest first). */
    val photos = MutableStateFlow<Map<String, List<People.Photo>>>(emptyMap())

    /** Photos on their way out (undo still possible). */
    val deletingPhotos = MutableStateFlow<Set<String>>(emptySet())
    private val photoDeletes = ConcurrentHashMap<String, Job>()

    suspend fun setAvatar(jpeg: ByteArray) {
        post("/v1/account/photos", jsonOf("image" to B64.enc(jpeg), "main" to true))
        loadProfile()
    }

    suspend fun removeAvatar() {
        delete("/v1/account/photos/main")
        loadProfile()
    }

    suspend fun makeMainPhoto(photoId: String) {
        post("/v1/account/photos/${enc(photoId)}/main", jsonOf())
        loadProfile()
    }

    /** Deletes [photo] after a short grace, so the user can still take it back. */
    fun deletePhotoSoon(photo: People.Photo, onError: (Throwable) -> Unit) {
        deletingPhotos.update { it + photo.url }
        photoDeletes[photo.url] = scope.launch {
            delay(5_000)
            try {
                photo.id?.let { delete("/v1/account/photos/${enc(it)}") } ?: delete("/v1/account/photos/main")
                loadProfile()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onError(e)
            } finally {
                deletingPhotos.update { it - photo.url }
                photoDeletes.remove(photo.url)
            }
        }
    }

    fun undoDeletePhoto(url: String) {
        photoDeletes.remove(url)?.cancel()
        deletingPhotos.update { it - url }
    }

    // ---- people: messages and files ----

    /** Seals a file of a people chat and puts it on the relay; the answer says where it lies. */
    suspend fun uploadPeopleFile(sid: String, bytes: ByteArray, localId: String): PeopleFiles.Uploaded {
        val sealed = PeopleFiles.seal(bytes)
        val r = post("/v1/zenmerex/blobs", jsonOf("sessionId" to sid, "localId" to localId, "data" to B64.enc(sealed.payload)))
        return PeopleFiles.Uploaded(r["blob"].str ?: error("Файл не принят"), sealed.key, sealed.sha256)
    }

    suspend fun upload(sid: String, localId: String, bytes: ByteArray): PeopleFiles.Uploaded = uploadPeopleFile(sid, bytes, localId)

    /** Posts a message to a people chat: text, reply, files and extra meta, sealed with the chat's key. */
    suspend fun post(
        sid: String, localId: String, text: String, displayText: String?, replyTo: ReplyRef?,
        files: List<PeopleFiles.Ref>?, forwardedFrom: String? = null, extra: Map<String, JsonElement> = emptyMap(),
    ): RawMessage? {
        // The people record: who sent it (the chat's views read "from" to tell mine), the reply, files, the forward mark.
        val me = _me.value ?: run { loadProfile(); _me.value!! }
        val message = People.messageRecord(People.Member(me.id, me.username.orEmpty(), me.name), text, replyTo = replyTo, files = files.orEmpty(),
            signing = peopleSigning(sid, localId), forwardedFrom = forwardedFrom, extra = extra + listOfNotNull(displayText?.let { "displayText" to JsonPrimitive(it) }))
        val r = post("/v1/sessions/${enc(sid)}/messages", jsonOf("localId" to localId, "content" to sealContent(sid, message)))
        return r["message"].obj?.let { decryptRow(sid, it, cacheIt = true) }
    }

    /** What signs record [localId] of people chat [sid]: the chat's id and this account's content key (null without my card or a chat id, which needs the members' cards). */
    private fun peopleSigning(sid: String, localId: String): People.Signing? {
        val me = _me.value ?: return null
        val card = PeopleKeys.card(_profileRaw.value) ?: return null
        val s = _sessions.value[sid] ?: return null
        val chat = PeopleKeys.chatIdOf(s.metadata, peopleDirectory(s).with(me.id, card)) ?: return null
        return People.Signing(chat, localId, PeopleKeys.Signer(card.key, creds.machineKey))
    }

    /**
     * Edits my message [m] of people chat [sid] to [text]: its record with the new text, signed again, goes through the
     * edit feed sealed with the chat's key (a plain chat's as its JSON text, which [openEdited] reads back).
     */
    suspend fun editPeopleMessage(sid: String, m: People.Message, text: String): MessageChanges.Outcome {
        val row = transcripts[sid]?.value?.rows?.get(m.id) ?: currentPeopleRow(sid, m.id) ?: error("Сообщение не найдено")
        val at = System.currentTimeMillis()
        val sealed = sealContent(sid, People.editedRecord(row.body ?: JsonObject(emptyMap()), text, at, m.localId?.let { peopleSigning(sid, it) }))
        val ciphertext = sealed["c"].str ?: sealed["v"].toString()
        return messageChanges.edit(MessageChanges.Edit(UUID.randomUUID().toString(), sid, m.id, m.localId, m.seq, ciphertext, at))
    }

    /** The record a waiting edit of people chat [sid] carries, opened from its [ciphertext]. */
    fun openEdited(sid: String, ciphertext: String): JsonObject? =
        _sessions.value[sid]?.cipher?.decrypt(ciphertext)?.obj ?: runCatching { HJson.parseToJsonElement(ciphertext).obj }.getOrNull()

    /** Sends a text with optional reply and files to a people chat. */
    suspend fun sendPeopleMessage(
        sid: String, peerId: String?, text: String, replyTo: ReplyRef?, files: List<PeopleFiles.Ref>, caption: String?, entities: Map<String, JsonElement>?,
    ) {
        val extra = buildMap<String, JsonElement> {
            peerId?.let { put("to", JsonPrimitive(it)) }
            caption?.let { put("caption", JsonPrimitive(it)) }
            entities?.let { put("entities", JsonObject(it)) }
        }
        post(sid, UUID.randomUUID().toString(), text, null, replyTo, files.takeIf { it.isNotEmpty() }, extra = extra)
    }

    /** Forgets the uploads of message [localId] that was taken out of the queue: kept records, sealed copies, relay parts. */
    fun dropPeopleUploads(sid: String, localId: String) {
        val prefix = "$sid/$localId/"
        val dir = cacheFile("people-uploads") ?: return
        scope.launch {
            for (rec in dir.listFiles().orEmpty()) {
                val json = readJsonFile(rec) ?: continue
                val slot = json["slot"].str ?: continue
                if (!slot.startsWith(prefix)) continue
                json["sealed"].str?.let { File(it).delete() }
                runCatching { delete("/v1/zenmerex/blobs/upload/${enc(slot)}") }
                rec.delete()
            }
        }
    }

    /**
     * Forwards [ref]'s messages to a people chat as one message: their text and files, then
     * [comment]; [quiet] marks it as sent without a notification.
     */
    suspend fun forwardToPerson(sid: String, ref: ForwardRef, comment: String?, quiet: Boolean) {
        val files = ref.items.flatMap { it.files }
        post(sid, UUID.randomUUID().toString(), Forwards.ownText(ref, comment.orEmpty()), null, null, files.takeIf { it.isNotEmpty() },
            forwardedFrom = ref.fromTitle, extra = mapOf("quiet" to JsonPrimitive(quiet)))
    }

    // ---- groups ----

    suspend fun renameGroup(sid: String, title: String) {
        post("/v1/zenmerex/groups/${enc(sid)}/title", jsonOf("title" to title))
        refreshSession(sid)
    }

    suspend fun setGroupAdmin(sid: String, memberId: String, admin: Boolean) {
        post("/v1/zenmerex/groups/${enc(sid)}/admins", jsonOf("memberId" to memberId, "admin" to admin))
        refreshSession(sid)
    }

    suspend fun removeGroupMember(sid: String, memberId: String) {
        delete("/v1/zenmerex/groups/${enc(sid)}/members/${enc(memberId)}")
        refreshSession(sid)
    }

    suspend fun leaveGroup(sid: String) {
        post("/v1/zenmerex/groups/${enc(sid)}/leave", jsonOf())
        _sessions.update { it - sid }
    }

    /** Hides (or shows) the earlier history to members who join later; the new state comes back. */
    suspend fun setGroupHistoryHidden(sid: String, hidden: Boolean): Boolean =
        (post("/v1/zenmerex/groups/${enc(sid)}/history", jsonOf("hidden" to hidden))["hidden"].bool ?: hidden).also { refreshSession(sid) }

    /** A group's picture, ready to send: full size and thumbnail JPEG. */
    class GroupPhoto(val jpeg: ByteArray, val thumb: ByteArray, val width: Int, val height: Int)

    suspend fun setGroupPhoto(sid: String, photo: GroupPhoto?) {
        if (photo == null) return removeGroupPhoto(sid)
        val up = uploadPeopleFile(sid, photo.jpeg, "group-photo-" + UUID.randomUUID())
        post("/v1/zenmerex/groups/${enc(sid)}/photo", jsonOf(
            "blob" to up.blob, "key" to B64.enc(up.key), "sha256" to up.sha256,
            "width" to photo.width, "height" to photo.height, "thumb" to B64.enc(photo.thumb),
        ))
        refreshSession(sid)
    }

    suspend fun removeGroupPhoto(sid: String) {
        delete("/v1/zenmerex/groups/${enc(sid)}/photo")
        refreshSession(sid)
    }

    /** Sends a member's join or leave to the group's other devices. */
    suspend fun sendMemberUpdate(sid: String, memberId: String, action: String) {
        post("/v1/zenmerex/groups/${enc(sid)}/members", jsonOf("memberId" to memberId, "action" to action))
        refreshSession(sid)
    }

    /** Which of [memberIds] may write to everyone in the group. */
    suspend fun allowedForEveryone(sid: String, memberIds: List<String>): Set<String> =
        post("/v1/zenmerex/groups/${enc(sid)}/everyone", jsonOf("memberIds" to memberIds))["allowed"].arr.orEmpty().mapNotNull { it.str }.toSet()

    /** What a group built: its chat, who could not join and why, who waits for their computer. */
    data class GroupMade(
        val sessionId: String,
        val left: Map<String, String> = emptyMap(),
        val pending: Map<String, String> = emptyMap(),
        val photoError: String? = null,
    )

    // ---- films, media and previews ----

    /** The signed film catalog, cached in the account's folder. */
    val movieCatalog: MovieCatalogSource by lazy { MovieCatalogSource(cacheFile("movie-catalog")) }

    val wikiSummaries: WikiSummaries by lazy { WikiSummaries(cacheFile("wiki-summaries.json")) }

    val kinopoiskRatings: KinopoiskRatings by lazy { KinopoiskRatings(cacheFile("kinopoisk.json")) }

    /** Leases of files that messages refer to, held in the account's media folder. */
    val mediaRepository: ClientMediaRepository by lazy {
        ClientMediaRepository(this, File(mediaDir ?: File(System.getProperty("java.io.tmpdir"), "zenmerex-media"), "repository"), scope)
    }

    private val mediaIndexes = ConcurrentHashMap<String, ChatMediaIndex>()

    /** The index of the files and media a chat carries, read a page at a time. */
    fun mediaIndex(sid: String): ChatMediaIndex = mediaIndexes.getOrPut(sid) {
        ChatMediaIndex(
            sid,
            fetch = { before, after, limit -> historyPage(sid, before, after, limit, true).let { ChatMediaIndex.Page(it.rows, it.hasMore) } },
            open = { decryptRow(sid, it, cacheIt = false) },
            carries = { rows -> rows.filter { PeopleFiles.parse(it.body["meta"]).isNotEmpty() || AttachmentRef.parse(it.body["meta"]).isNotEmpty() }.map { it.id }.toSet() },
            floor = { People.deleted(_settings.value)[sid]?.upTo ?: 0L },
            read = { readCache("media-index/$sid.json") },
            write = { writeCache("media-index/$sid.json", it) },
            confirmedGone = { id, localId -> messageChanges.isConfirmedGone(sid, id, localId) },
        )
    }

    /** The latest lines of the assistants' chats, for their cards. */
    val assistantPreviews: AssistantPreviews by lazy {
        AssistantPreviews({ transcript(it) }, AssistantPreviewsFetchLatestRows(this), Dispatchers.Default, older = AssistantPreviewsFetchPage(this))
    }

    /** Search over the people chats, its index sealed in the account's folder. */
    val peopleSearch: PeopleSearch by lazy {
        PeopleSearch(scope, cacheDir?.let { FilePeopleStore(File(it, "people-search"), this) }, HappierClientPeopleSource(People, this))
    }

    // ---- games and table looks ----

    /** Picks the look of cards, boards and cloth at the tables. */
    suspend fun chooseLook(cosmetic: Cosmetic) {
        val grant = grants.own.value?.firstOrNull { it.item == cosmetic.id }?.grant
        updateAccountSettings { s ->
            val g = GameSettings.of(s)
            GameSettings.with(s, g.copy(look = (g.look ?: SeatLook()).with(cosmetic, grant)))
        }
    }

    /** Takes this account's seat at a table it was invited to. */
    suspend fun enterTable(tableId: String) {
        tables.op(tableId, ServerTables.body("enter"))
    }

    // ---- connected agent accounts ----

    /** The relay calls behind the connected agent accounts. */
    private val accountsApi = object : AccountsStore.Api {
        override suspend fun refreshProfile() = loadProfile()
        override suspend fun updateSettings(transform: (JsonObject) -> JsonObject) { updateAccountSettings(transform) }
        override suspend fun putCredential(serviceId: String, profileId: String, body: JsonObject): JsonElement =
            put("/v1/connect/${enc(serviceId)}/profiles/${enc(profileId)}/credential", body)
        override suspend fun deleteCredential(serviceId: String, profileId: String, revision: String, cleanupGroups: Boolean) {
            delete("/v1/connect/${enc(serviceId)}/profiles/${enc(profileId)}/credential?revision=${enc(revision)}&cleanupGroups=$cleanupGroups")
        }
        override suspend fun patchMember(serviceId: String, groupId: String, profileId: String, body: JsonObject): JsonElement =
            call("PATCH", "/v1/connect/${enc(serviceId)}/groups/${enc(groupId)}/members/${enc(profileId)}", body)
        override suspend fun createGroup(serviceId: String, body: JsonObject): JsonElement =
            post("/v1/connect/${enc(serviceId)}/groups", body)
        override suspend fun addMember(serviceId: String, groupId: String, body: JsonObject): JsonElement =
            post("/v1/connect/${enc(serviceId)}/groups/${enc(groupId)}/members", body)
        override suspend fun group(serviceId: String, groupId: String): JsonElement =
            get("/v1/connect/${enc(serviceId)}/groups/${enc(groupId)}")
        override suspend fun patchGroup(serviceId: String, groupId: String, body: JsonObject): JsonElement =
            call("PATCH", "/v1/connect/${enc(serviceId)}/groups/${enc(groupId)}", body)
        override suspend fun switchChat(machineId: String, sessionId: String, agentId: String, bindings: JsonObject): JsonElement =
            machineRpc(machineId, "zenmerex.accounts.switchChat", jsonOf("sessionId" to sessionId, "agentId" to agentId, "bindings" to bindings), 60_000L)
        override suspend fun usage(serviceId: String, profileId: String, agentId: String): ProviderUsage? {
            val r = get("/v1/connect/${enc(serviceId)}/profiles/${enc(profileId)}/usage?agent=${enc(agentId)}")
            val v = r["value"].str?.let { AccountScoped.open(it, creds.machineKey, AccountScoped.KIND_PROVIDER_USAGE) } ?: return null
            return ProviderUsage.parse(r["id"].str ?: "$serviceId:$profileId", v, r["meta"])
        }
        override suspend fun codexDeviceStart(publicKeyB64Url: String): JsonElement =
            post("/v1/connect/codex/device/start", jsonOf("publicKey" to publicKeyB64Url))
        override suspend fun codexDevicePoll(transactionId: String): JsonElement =
            post("/v1/connect/codex/device/poll", jsonOf("transactionId" to transactionId))
        override fun getMachineKey(): ByteArray = creds.machineKey
    }

    /** The agent subscriptions connected to this account, with their usage and switching. */
    val accounts: AccountsStore by lazy { AccountsStore(accountsApi, _profileRaw, _settings, scope) }

    // ---- agent sessions found on a computer ----

    /** A session an agent CLI keeps on a computer, outside ZenmeRex. */
    data class NativeSession(
        val providerId: String,
        val remoteSessionId: String,
        val title: String,
        val updatedAt: Long,
        val directory: String?,
        val path: String?,
        val meta: JsonObject,
        val source: String? = null,
        val externalOwner: ExternalOwner? = null,
        /** "running" while the agent works in it, else "idle" (or null when unknown). */
        val activity: String? = null,
        /** Where the session came from, as the agent's CLI records it. */
        val details: JsonObject? = null,
    ) {
        val lastActivityAt: Long get() = updatedAt
    }

    /** Whether a native session is already here, and whether something else holds it. */
    data class NativeStatus(val existingSessionId: String?, val owner: ExternalOwner?, val running: Boolean)

    private fun nativeOf(e: JsonElement): NativeSession? = NativeSession(
        e["providerId"].str ?: return null, e["remoteSessionId"].str ?: return null, e["title"].str ?: "",
        e["updatedAt"].long ?: 0L, e["directory"].str, e["path"].str ?: e["directory"].str, e["meta"].obj ?: JsonObject(emptyMap()),
        e["source"].str, e["externalOwner"].obj?.let { ExternalOwner(it["entrypoint"].str, it["status"].str, it["pid"].long) },
        e["activity"].str, e["details"].obj,
    )

    /** A page of the agent's own sessions on [machineId] and the cursor of the next one. */
    suspend fun nativeSessions(machineId: String, provider: String, query: String?, cursor: String? = null): Pair<List<NativeSession>?, String?> {
        val r = machineRpc(machineId, "daemon.directSessions.list", jsonOf("providerId" to provider, "query" to query, "cursor" to cursor, "limit" to 50), 30_000L)
        return r["sessions"].arr?.mapNotNull(::nativeOf) to r["nextCursor"].str
    }

    /** Brings a native session into ZenmeRex; [force] takes it even when it is open elsewhere. */
    suspend fun adoptNativeSession(machineId: String, n: NativeSession, force: Boolean = false): String {
        val r = machineRpc(machineId, "daemon.directSessions.adopt", jsonOf(
            "providerId" to n.providerId, "remoteSessionId" to n.remoteSessionId, "path" to n.path, "meta" to n.meta, "force" to force,
        ), 60_000L)
        val sid = r["sessionId"].str ?: error(r["error"].str ?: "Компьютер не открыл сессию")
        refreshSession(sid)
        return sid
    }

    /** Asks the program holding a native session to let it go. */
    suspend fun takeFromExternal(machineId: String, remoteSessionId: String, source: String?, owner: ExternalOwner?): TakeResult =
        takeFrom(machineId, remoteSessionId, jsonOf("source" to source), owner)

    suspend fun takeFromExternal(machineId: String, remoteSessionId: String, meta: JsonObject?, owner: ExternalOwner?): TakeResult =
        takeFrom(machineId, remoteSessionId, meta ?: JsonObject(emptyMap()), owner)

    private suspend fun takeFrom(machineId: String, remoteSessionId: String, extra: JsonObject, owner: ExternalOwner?): TakeResult {
        val r = try {
            machineRpc(machineId, "daemon.directSessions.take", JsonObject(extra + ("remoteSessionId" to JsonPrimitive(remoteSessionId)) +
                ("ownerPid" to JsonPrimitive(owner?.pid))), 30_000L)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return TakeResult.Failed(ErrorText.of(e))
        }
        return when (r["status"].str) {
            "taken" -> TakeResult.Taken
            "held" -> TakeResult.Held(r["owner"].obj?.let { ExternalOwner(it["entrypoint"].str, it["status"].str, it["pid"].long) })
            else -> TakeResult.Failed(r["error"].str ?: "Не получилось забрать сессию")
        }
    }

    /** The models the agent offers on [machineId] in [path]. */
    suspend fun probeModels(machineId: String, agentId: String, path: String?): List<ModelInfo> =
        machineRpc(machineId, "capabilities.detect", jsonOf("agent" to agentId, "path" to path, "models" to true), 30_000L)["models"].obj
            ?.let(::parseModels).orEmpty()

    // ---- assistants' settings ----

    suspend fun setAssistantPinned(key: String, pinned: Boolean) { updateAccountSettings { Assistants.withPinned(it, key, pinned) } }

    suspend fun setAssistantAvatar(key: String, pack: String?) { updateAccountSettings { Assistants.withAvatar(it, key, pack) } }

    suspend fun setAssistantAnswerMode(key: String, mode: Assistants.AnswerMode) { updateAccountSettings { Assistants.withAnswerMode(it, key, mode) } }

    suspend fun setAssistantContext(key: String, entry: AssistantContext.Entry) { updateAccountSettings { AssistantContext.withEntry(it, key, entry) } }

    suspend fun setAssistantMemoryRecall(key: String, on: Boolean) { updateAccountSettings { AssistantMemoryEngine.withRecall(it, key, on) } }

    suspend fun setAssistantMemoryActionCheck(key: String, check: AssistantMemoryEngine.ActionCheck) {
        updateAccountSettings { AssistantMemoryEngine.withActionCheck(it, key, check) }
    }

    /** Lets the assistant [key] use a browser on its computer (null: as the computer decides). */
    suspend fun setAssistantBrowser(key: String, on: Boolean?) {
        // Kept where AssistantBrowser.isOn reads it (the assistants' browser branch).
        updateAccountSettings { s -> com.zenmerex.app.core.assistants.AssistantBrowser.withOn(s, key, on == true) }
    }

    /** When the assistants go to sleep each day; null: never. */
    suspend fun setAssistantSleepTime(time: LocalTime?) {
        updateAccountSettings { s ->
            time?.let { AssistantSleepTime.with(s, it, ZoneId.systemDefault()) } ?: JsonObject(s - AssistantSleepTime.KEY)
        }
    }

    // ---- achievements shown to others ----

    /** Whether this account's achievements are shown to others. */
    val achievementsVisible: StateFlow<Boolean> by lazy {
        accountSettings.map { it[ACHIEVEMENTS_HIDDEN].bool != true }.stateIn(scope, SharingStarted.Eagerly, true)
    }

    suspend fun setAchievementsVisible(on: Boolean) {
        updateAccountSettings { it.with(ACHIEVEMENTS_HIDDEN, JsonPrimitive(!on)) }
        if (on) publishAchievements(achievements.state.value.earned.values.toList()) else put("/v1/zenmerex/achievements", jsonOf("earned" to emptyList<JsonElement>()))
    }

    /** Another person's shelf: achievements proven by the relay's signature, and whether it is shown. */
    class Shelf(val visible: Boolean, items: List<Pair<String, Long>>) : List<Pair<String, Long>> by items

    suspend fun achievementsOf(personId: String): Shelf {
        val r = get("/v1/zenmerex/achievements/${enc(personId)}")
        val proven = grants.provenAchievements(personId, r["entries"].arr?.let { JsonArray(it) }).orEmpty()
        return Shelf(r["visible"].bool ?: true, proven)
    }

    /** Marks a talk or screen share with an assistant for the achievements. */
    suspend fun noteAchievement(mark: String, sessionId: String) {
        achievements.mark(mark, AchievementState.Mark(stamp(), sessionId, _sessions.value[sessionId]?.let { Assistants.avatarKey(it) }))
        runCatching { countAchievements() }
    }

    // ---- parts the app shares between screens ----

    /** Archives chats that have been idle past the account's limit. */
    val autoArchive: AutoArchive by lazy { AutoArchive(this) }

    /** Unread counts of the chats. */
    val unreadCounter: UnreadCounter by lazy { UnreadCounter(this) }

    /** Transcripts of voice messages, kept in the account's folder. */
    val voiceTranscripts: VoiceTranscripts by lazy { VoiceTranscripts(cacheFile("voice-transcripts.json")) }

    // ---- small shared types ----

    /** A skill (slash command) the agent offers. */
    data class Skill(val name: String, val description: String? = null, val path: String? = null)

    /** A folder or file on a computer, as the folder picker shows it. */
    data class RemoteEntry(val name: String, val path: String, val folder: Boolean = true)

    /** One message addressed by id, local id and seq, for forgetting. */
    data class MessageRef(val id: String, val localId: String?, val seq: Long)

    // ---- people keys ----

    /** The cards (identity and content keys) of the people this account knows, by person id. */
    val peopleCards: StateFlow<Map<String, PeopleKeys.Card>> by lazy {
        friendsCache.map { list -> list.orEmpty().mapNotNull { p -> p.card?.let { p.id to it } }.toMap() }
            .stateIn(scope, SharingStarted.Eagerly, emptyMap())
    }

    /** This account's own card, from its profile. */
    val myPeopleCard: StateFlow<PeopleKeys.Card?> by lazy {
        _profileRaw.map { PeopleKeys.card(it) }.stateIn(scope, SharingStarted.Eagerly, null)
    }

    /** What the people say about themselves, by person id. */
    val descriptions: StateFlow<Map<String, String>> by lazy {
        friendsCache.map { list -> list.orEmpty().mapNotNull { p -> p.description?.let { p.id to it } }.toMap() }
            .stateIn(scope, SharingStarted.Eagerly, emptyMap())
    }

    /**
     * People whose identity key differs from the one this account first saw for them:
     * person id to (the key seen first, the key the relay shows now).
     */
    fun peopleKeyChanges(): Map<String, Pair<String, String>> {
        val seen = _settings.value[PEOPLE_KEYS].obj ?: return emptyMap()
        return peopleCards.value.mapNotNull { (id, card) ->
            val first = seen[id].str ?: return@mapNotNull null
            if (first != card.key) id to (first to card.key) else null
        }.toMap()
    }

    /** Remembers the identity key of each friend the first time it is seen. */
    private suspend fun pinPeopleKeys(list: List<People.Person>) {
        val known = _settings.value[PEOPLE_KEYS].obj ?: JsonObject(emptyMap())
        val fresh = list.mapNotNull { p -> p.card?.key?.takeIf { p.id !in known }?.let { p.id to it } }
        if (fresh.isEmpty()) return
        updateAccountSettings { s ->
            val pinned = s[PEOPLE_KEYS].obj ?: JsonObject(emptyMap())
            s.with(PEOPLE_KEYS, JsonObject(pinned + fresh.filter { it.first !in pinned }.map { it.first to JsonPrimitive(it.second) }))
        }
    }

    /** Who wrote in a group before, with the keys they signed with then. */
    fun peopleServiceHistory(info: SessionInfo): List<PeopleKeys.HistoricalAuthor> =
        PeopleKeys.serviceHistory(info.metadata, peopleDirectory(info))

    // ---- people files: sealed uploads ----

    private fun uploadRecord(slot: String): File? = cacheFile("people-uploads/" + slot.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".json")

    /**
     * Seals [file] and sends it to the relay in pieces under [slot]; an interrupted send resumes
     * when the same [identity] comes again.
     */
    suspend fun putPeopleFile(
        sid: String, file: File, localId: String?, slot: String, identity: String?, ref: PeopleFiles.Ref? = null,
        progress: (Long, Long) -> Unit = { _, _ -> },
    ): PeopleFiles.Uploaded {
        if (identity != null) resumePeopleFile(sid, localId, slot, identity, progress, false)?.let { return it }
        val sealedFile = File((mediaDir ?: file.parentFile).also { it.mkdirs() }, "sealed-" + UUID.randomUUID())
        val sealed = PeopleFiles.sealFile(file, sealedFile)
        uploadRecord(slot)?.let { rec ->
            writeJsonFile(rec, jsonOf(
                "identity" to identity, "sessionId" to sid, "slot" to slot, "key" to B64.enc(sealed.key), "sha256" to sealed.sha256,
                "size" to sealed.size, "piece" to sealed.piece, "sealed" to sealedFile.path, "meta" to ref?.let(PeopleFiles::refJson),
            ))
        }
        return sendSealed(sid, slot, sealedFile, sealed.key, sealed.sha256, sealed.piece, ref, 0L, progress)
    }

    private suspend fun sendSealed(
        sid: String, slot: String, sealedFile: File, key: ByteArray, sha256: String, piece: Int?, ref: PeopleFiles.Ref?,
        from: Long, progress: (Long, Long) -> Unit,
    ): PeopleFiles.Uploaded {
        val total = sealedFile.length()
        val blob = Ref.ObjectRef<String?>()
        val url = url("/v1/zenmerex/blobs/upload/${enc(slot)}?sessionId=${enc(sid)}&size=$total")
        Transfers.upload(total, { sealedFile.inputStream() }, SealedPieceSink(url, this, blob), PeopleFiles.PIECE, from = from,
            sent = { progress(it, total) })
        val id = blob.element ?: error("Сервер не подтвердил файл")
        uploadRecord(slot)?.delete()
        sealedFile.delete()
        return PeopleFiles.Uploaded(id, key, sha256, piece, ref)
    }

    /**
     * Finishes (or, with [onlyDone], only reports) an upload kept under [slot] for [identity]:
     * the uploaded file, or null when there is nothing to resume.
     */
    suspend fun resumePeopleFile(
        sid: String, localId: String?, slot: String, identity: String, progress: (Long, Long) -> Unit = { _, _ -> }, onlyDone: Boolean = false,
    ): PeopleFiles.Uploaded? {
        val rec = uploadRecord(slot)?.let(::readJsonFile) ?: return null
        if (rec["identity"].str != identity) return null
        val sealedFile = File(rec["sealed"].str ?: return null)
        if (!sealedFile.isFile) { uploadRecord(slot)?.delete(); return null }
        val key = B64.dec(rec["key"].str ?: return null)
        val ref = PeopleFiles.parseRef(rec["meta"])
        val at = runCatching { get("/v1/zenmerex/blobs/upload/${enc(slot)}")["offset"].long }.getOrNull() ?: 0L
        if (onlyDone && at < sealedFile.length()) return null
        return sendSealed(sid, slot, sealedFile, key, rec["sha256"].str ?: "", rec["piece"].long?.toInt(), ref, at, progress)
    }

    /** Seals a draft attachment of a people chat and sends it, answering the finished ref. */
    suspend fun seal(sid: String, localId: String, draft: AttachmentDraft, progress: (Long, Long) -> Unit): PeopleFiles.Ref {
        val ref = PeopleFiles.Ref("", "", draft.name, draft.mimeType, draft.sizeBytes, PeopleFiles.Kind.File)
        return putPeopleFile(sid, draft.file, localId, "$sid/$localId/${draft.id}", draft.id, ref, progress).placed(ref)
    }

    /** Takes a file of one people chat into another: opened here and sealed again for [toSid]. */
    suspend fun reseal(fromSid: String, toSid: String, localId: String, ref: PeopleFiles.Ref, progress: (Long, Long) -> Unit): PeopleFiles.Ref {
        val plain = File((mediaDir ?: File(System.getProperty("java.io.tmpdir"))).also { it.mkdirs() }, "reseal-" + UUID.randomUUID())
        try {
            peopleFileTo(fromSid, ref, plain)
            return putPeopleFile(toSid, plain, localId, "$toSid/$localId/${ref.blob}", null, ref, progress).placed(ref)
        } finally {
            plain.delete()
        }
    }

    /** Brings an agent chat's attachment into a people chat: fetched from the machine, then sealed. */
    suspend fun bring(fromSid: String, toSid: String, localId: String, a: AttachmentRef, progress: (Long, Long) -> Unit): PeopleFiles.Ref {
        val file = attachmentFile(fromSid, a)
        try {
            val ref = PeopleFiles.Ref("", "", a.name, a.mimeType, file.length(), PeopleFiles.Kind.File)
            return putPeopleFile(toSid, file, localId, "$toSid/$localId/${a.name}", null, ref, progress).placed(ref)
        } finally {
            file.delete()
        }
    }

    private val heldFiles = ConcurrentHashMap<String, File>()

    /**
     * Hands [use] the opened file of [ref], fetched once and kept in the media folder while the
     * app runs (under the media repository's lease when [target] names one).
     */
    suspend fun <T> peopleFileHeld(sid: String, ref: PeopleFiles.Ref, target: FileTarget?, use: suspend (File) -> T): T {
        val name = ref.blob.ifEmpty { ref.sha256 ?: ref.name }
        val held = heldFiles[name]?.takeIf { it.isFile } ?: run {
            val out = File((mediaDir ?: File(System.getProperty("java.io.tmpdir"))).let { File(it, "held") }.also { it.mkdirs() }, name.replace('/', '_'))
            if (!out.isFile) peopleFileTo(sid, ref, out)
            heldFiles[name] = out
            out
        }
        return use(held)
    }

    private val previewFiles = ConcurrentHashMap<String, ByteArray>()

    /** Puts a file into a demo client, as if it had been uploaded; its ref comes back. */
    fun seedPreviewPeopleFile(place: String, bytes: ByteArray, name: String, mime: String, kind: PeopleFiles.Kind, id: String): PeopleFiles.Ref {
        previewSeeded.value = true
        val sealed = PeopleFiles.seal(bytes)
        previewFiles[id] = sealed.payload
        return PeopleFiles.Ref(id, PeopleFiles.b64(sealed.key), name, mime, bytes.size.toLong(), kind, sha256 = sealed.sha256)
    }

    // ---- memory votes, new assistants ----

    /** Keeps the user's mark on one find of a memory trace (null clears it), in the background. */
    fun voteMemoryFind(trace: MemoryTraces.Trace, index: Int, item: MemoryTraces.Item, useful: Boolean?) {
        scope.launch { VoteMemoryFind(useful, this@HappierClient, MemoryTraces.voteId(trace.id, index), trace, index, item)() }
    }

    /**
     * Starts a new assistant on [machineId]: its chat, then its name, look and memory mode in the
     * account settings; the new chat's id comes back.
     */
    suspend fun createAssistant(
        machineId: String, name: String, about: String, agentId: String, avatar: String?, modelId: String?, provider: String?,
        memoryMode: Assistants.MemoryMode, onStatus: (String) -> Unit,
    ): String {
        onStatus("Создаю ассистента на компьютере…")
        val r = machineRpc(machineId, "zenmerex.assistants.create", jsonOf(
            "name" to name, "about" to about, "agent" to agentId, "model" to modelId, "provider" to provider, "memoryMode" to memoryMode.id,
        ), 120_000L)
        val sid = r["sessionId"].str ?: error(r["error"].str ?: "Компьютер не создал ассистента")
        onStatus("Сохраняю настройки…")
        val session = refreshSession(sid) ?: error("Чат ассистента не появился")
        Assistants.avatarKey(session)?.let { key ->
            updateAccountSettings { s ->
                Assistants.withMemoryMode(Assistants.withAvatar(Assistants.withName(s, key, name), key, avatar), key, memoryMode)
            }
        }
        return sid
    }

    /**
     * Saves what an assistant says about itself; null when its computer took it too, else why
     * the others will see it later.
     */
    suspend fun setAssistantDescription(assistant: Assistants.Assistant, text: String): String? {
        val key = Assistants.avatarKey(assistant.session) ?: return "у ассистента нет компьютера"
        val machine = assistant.session.machineId ?: return "у ассистента нет компьютера"
        return try {
            machineRpc(machine, "zenmerex.assistants.describe", jsonOf("key" to key, "description" to text), 30_000L)
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ErrorText.of(e)
        }
    }

    private var previewMemory: Assistants.MemoryState? = null

    /** Gives a demo client its memory spaces and the memory state its machine reports. */
    fun seedPreviewSpaces(machineId: String?, spaces: List<JsonElement>, state: Assistants.MemoryState) {
        previewSeeded.value = true
        previewMemory = state
    }

    // ---- group members (assistants in groups) ----

    /** Account setting: group creations that still wait for a member's computer, by creation id. */
    @Suppress("PropertyName")
    val PENDING_GROUP_CREATIONS_KEY: String get() = "zenmerexPendingGroupCreationsV1"

    /** Serialises the writes of pending group creations into the account settings. */
    internal val groupCreationWrites = Mutex()

    /** How many times [personId] has joined or left group [sid] (the relay counts). */
    suspend fun groupMemberGeneration(sid: String, personId: String): Int =
        (get("/v1/zenmerex/groups/${enc(sid)}/members/${enc(personId)}/generation")["generation"].long ?: 0L).toInt()

    /** The card a message to [person] is sealed for; throws when the relay shows none that verifies. */
    fun sealableKey(person: People.Person): PeopleKeys.Card =
        person.card?.takeIf { it.valid } ?: error("У «${person.name}» нет проверенного ключа — сверьте карточку")

    /**
     * The assistant key behind bot [person] that the group [opening] lets in: the binding the
     * user chose, else the one the opening names; throws when neither is there.
     */
    fun verifiedGroupAssistant(opening: JsonObject, person: People.Person, binding: String?): String =
        binding ?: opening["assistants"][person.id].str ?: error("Ассистент «${person.name}» не подтверждён для этой группы")

    /** Sends this account's card to the groups whose member list still lacks it. */
    suspend fun flushMemberCards() {
        val card = myPeopleCard.value ?: return
        val myId = _me.value?.id ?: return
        for (s in _sessions.value.values.filter { People.isGroup(it) }) {
            val mine = People.members(s.metadata).firstOrNull { it.id == myId } ?: continue
            if (mine.card?.key == card.key) continue
            post("/v1/zenmerex/groups/${enc(s.id)}/card", jsonOf("key" to card.key, "ck" to card.contentKey, "cks" to card.contentKeySig))
        }
    }

    // ---- creating groups and adding members ----

    private fun teamProfilesJson(profiles: Map<String, TeamProfiles.Profile>): JsonObject =
        JsonObject(profiles.mapValues { it.value.toJson() })

    /** What adding members came to: who could not join and why, and who waits for their computer. */
    private fun madeOf(sid: String, r: JsonElement, photoError: String? = null) = GroupMade(
        sid,
        r["left"].obj?.mapNotNull { (k, v) -> v.str?.let { k to it } }?.toMap().orEmpty(),
        r["pending"].obj?.mapNotNull { (k, v) -> v.str?.let { k to it } }?.toMap().orEmpty(),
        photoError,
    )

    /**
     * Creates a people group of [people] titled [title] (the same [uuid] on a retry finds the
     * first try's group), with its picture and the assistants' bindings and profiles.
     */
    suspend fun createPeopleGroup(
        title: String, people: List<People.Person>, photo: GroupPhoto? = null, uuid: String = UUID.randomUUID().toString(),
        kind: String? = null, memberBindings: Map<String, String> = emptyMap(),
        teamProfiles: Map<String, TeamProfiles.Profile> = emptyMap(), connectingTeams: List<String> = emptyList(),
    ): GroupMade {
        val r = post("/v1/zenmerex/groups", jsonOf(
            "uuid" to uuid, "title" to title, "kind" to kind, "memberIds" to people.map { it.id },
            "bindings" to JsonObject(memberBindings.mapValues { JsonPrimitive(it.value) }),
            "profiles" to teamProfilesJson(teamProfiles), "connecting" to connectingTeams,
        ))
        val sid = sessionFrom(r)
        val photoError = photo?.let { runCatching { setGroupPhoto(sid, it) }.exceptionOrNull()?.let { e -> ErrorText.of(e) } }
        return madeOf(sid, r, photoError)
    }

    /** Adds [people] to group [sid]; bots join under their bindings at the generations the user confirmed. */
    suspend fun addGroupMembers(
        sid: String, people: List<People.Person>, bindings: Map<String, String>,
        profiles: Map<String, TeamProfiles.Profile>, confirmedGenerations: Map<String, Int>,
    ): GroupMade {
        val r = post("/v1/zenmerex/groups/${enc(sid)}/members/add", jsonOf(
            "memberIds" to people.map { it.id },
            "bindings" to JsonObject(bindings.mapValues { JsonPrimitive(it.value) }),
            "profiles" to teamProfilesJson(profiles),
            "generations" to JsonObject(confirmedGenerations.mapValues { JsonPrimitive(it.value) }),
        ))
        refreshSession(sid)
        return madeOf(sid, r)
    }

    /**
     * Makes sure each of [assistants] has its bot person on the relay; [bound] hears each
     * assistant with its bot. Answers the bots, and the computers that could not be asked (host to why).
     */
    suspend fun connectMyAssistants(
        assistants: List<Assistants.Assistant>, bound: (Assistants.Assistant, People.Person) -> Unit,
    ): Pair<List<People.Person>, Map<String, String>> {
        val bots = mutableListOf<People.Person>()
        val unavailable = linkedMapOf<String, String>()
        for (a in assistants) {
            val key = Assistants.avatarKey(a.session) ?: continue
            val machine = a.session.machineId ?: continue
            try {
                val r = machineRpc(machine, "zenmerex.assistants.bot", jsonOf("key" to key, "name" to a.name), 30_000L)
                val bot = People.parsePerson(r["person"]) ?: error(r["error"].str ?: "нет ответа")
                bots += bot
                bound(a, bot)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                unavailable[_machines.value[machine]?.host ?: machine] = ErrorText.of(e)
            }
        }
        return bots to unavailable
    }

    /** Tells the assistant [key] on [machineId] its profile in group [sid], so it answers there as set. */
    suspend fun pushTeamProfile(machineId: String?, key: String?, sid: String) {
        if (machineId == null || key == null) return
        val profile = _settings.value[TeamProfiles.KEY][key]
        machineRpc(machineId, TeamProfiles.RPC, jsonOf("key" to key, "sessionId" to sid, "profile" to profile), 30_000L)
    }

    /**
     * The claim a friend's bot makes that it is this account's assistant (signed for [myKey]),
     * or null when it makes none.
     */
    suspend fun myAssistantClaimIn(person: People.Person, myKey: String): String? {
        val r = get("/v1/zenmerex/people/${enc(person.id)}/owner-claim")
        return r["claim"].str?.takeIf { r["ownerKey"].str == myKey }
    }

    /** Confirms that [personId] is this account's assistant, answering its [claim]. */
    suspend fun linkMyAssistant(personId: String, claim: String?) {
        post("/v1/zenmerex/people/${enc(personId)}/owner-claim", jsonOf("claim" to claim, "confirm" to true))
        runCatching { friends() }
        peopleDirectory().keyOf[personId]?.let { key -> updateAccountSettings { People.withMyAssistant(it, personId, key, claim = claim) } }
    }

    // ---- shell commands and new sessions ----

    /** What a command run on a computer came to. */
    data class ShellResult(val exitCode: Int, val stdout: String, val stderr: String) {
        companion object {
            /** The `bash` RPC's answer; a missing code counts as a failure (-1). */
            fun of(result: JsonElement): ShellResult = ShellResult(
                (result["exitCode"].long ?: result["code"].long ?: -1L).toInt(),
                result["stdout"].str.orEmpty(), result["stderr"].str.orEmpty(),
            )
        }
    }

    /** Runs [command] in the folder [cwd] of [machineId] (the `bash` RPC). */
    suspend fun runShell(machineId: String, cwd: String, command: String, timeoutMs: Long = 60_000L): ShellResult =
        ShellResult.of(machineRpc(machineId, "bash", jsonOf("command" to command, "cwd" to cwd, "timeout" to timeoutMs), 10_000L + timeoutMs))

    /** A file git sees changed: [kind] is modified, added, deleted, renamed or untracked; line counts against HEAD. */
    data class ScmEntry(val path: String, val kind: String, val added: Int = 0, val removed: Int = 0, val binary: Boolean = false)

    /** The git changes of the folder [dir] on [machineId], from `git status` and `git diff --numstat` run there. */
    suspend fun scmChanges(machineId: String, dir: String): List<ScmEntry> {
        val status = runShell(machineId, dir, "git -c core.quotepath=off status --porcelain -uall")
        if (status.exitCode != 0) error(status.stderr.ifBlank { "Папка не под git" })
        val counts = runShell(machineId, dir, "git -c core.quotepath=off diff HEAD --numstat").stdout.lines()
            .mapNotNull { l -> l.split('\t').takeIf { it.size == 3 }?.let { it[2] to it } }.toMap()
        return status.stdout.lines().filter { it.length > 3 }.map { l ->
            val xy = l.take(2)
            val path = l.drop(3).substringAfter(" -> ")
            val n = counts[path]
            val kind = when {
                xy == "??" -> "untracked"
                'D' in xy -> "deleted"
                'A' in xy -> "added"
                'R' in xy -> "renamed"
                else -> "modified"
            }
            ScmEntry(path, kind, n?.get(0)?.toIntOrNull() ?: 0, n?.get(1)?.toIntOrNull() ?: 0, n?.get(0) == "-")
        }
    }

    /** Starts a new agent session on [machineId] in [directory]; the new session's id comes back. */
    suspend fun spawnSession(machineId: String, directory: String?, agent: String, modelId: String?, effort: String?, permissionMode: String): String {
        val r = machineRpc(machineId, "spawn-happy-session", jsonOf(
            "directory" to directory, "agent" to agent, "model" to modelId, "effort" to effort, "permissionMode" to permissionMode,
        ), 120_000L)
        val sid = r["sessionId"].str ?: error(r["error"].str ?: r["errorMessage"].str ?: "Компьютер не открыл сессию")
        refreshSession(sid)
        return sid
    }

    /** Sends [file] to the session's machine as a new attachment (no resume record kept). */
    suspend fun uploadAttachment(sid: String, file: File, name: String, mime: String?): UploadedFile =
        uploadAttachment(file, null, {}, sid, UUID.randomUUID().toString(), name, mime ?: "application/octet-stream", {})

    // ---- preview ----

    /** Makes this a demo client holding [sessions], [machines], their [messages] and [settings]. */
    fun seedPreview(
        sessions: List<SessionInfo>,
        machines: List<MachineInfo> = emptyList(),
        messages: Map<String, List<RawMessage>> = emptyMap(),
        settings: JsonObject? = null,
        userDefined: JsonObject? = null,
    ) {
        previewSeeded.value = true
        _sessions.value = sessions.associateBy { it.id }
        _machines.value = machines.associateBy { it.id }
        _settings.value = settings ?: userDefined ?: JsonObject(emptyMap())
        for ((sid, rows) in messages) {
            transcriptFlow(sid).value = Transcript(rows = rows.associateBy { it.id }, loaded = true, syncedSeq = rows.maxOfOrNull { it.seq } ?: 0L)
        }
        _sessionsLoaded.value = true
        _sessionsRefreshes.update { it + 1 }
    }

    /** Gives a demo client the answers to its machine calls (machine, method, params). */
    fun seedPreviewMachineCalls(answer: suspend (String, String, JsonElement) -> JsonElement?) {
        previewSeeded.value = true
        previewMachineCalls = answer
    }

    // ---- session cache ----

    private fun sessionCacheFile(): File? = cacheDir?.let { File(it, "sessions.json") }

    private fun writeSessionCache(json: JsonElement) {
        val file = sessionCacheFile() ?: return
        runCatching { writeJsonFile(file, json) }
    }

    private fun readSessionCache() {
        val file = sessionCacheFile() ?: return
        val json = readJsonFile(file) ?: return
        val list = json["sessions"].arr.orEmpty().mapNotNull { it.obj?.let(::sessionOf) }
        if (_sessions.value.isEmpty() && list.isNotEmpty()) _sessions.value = list.associateBy { it.id }
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    companion object {
        /** Where the voice samples and their switches lie in the account KV. */
        const val VOICE_PREFIX = "zenmerex.voice."

        /** The account setting that hides this account's achievements from others. */
        const val ACHIEVEMENTS_HIDDEN = "zenmerexAchievementsHiddenV1"

        /** The inbox items of a relay answer: its objects, anything else dropped. */
        fun inboxItems(e: JsonElement?): List<JsonObject> = e.arr.orEmpty().mapNotNull { it.obj }

        /**
         * One step of a group update: [change] rewrites the group's people block of [metadata],
         * stamped at [at] and, when [sign] is set, re-signed with [signer] ([asOwner] as the
         * group's owner). Null when the change gives nothing or the roster can't be signed.
         */
        fun updateGroupStep(
            client: HappierClient, groupId: String, sign: Boolean, change: (JsonElement?) -> JsonElement?,
            signer: PeopleKeys.Signer, keys: PeopleKeys, asOwner: Boolean, people: People, at: Long, metadata: JsonObject,
        ): JsonObject? {
            val block = change(metadata[People.META]).obj ?: return null
            val next = metadata.with(People.META, block.with("updatedAt", JsonPrimitive(at)).with("chat", block["chat"] ?: JsonPrimitive(groupId)))
            return if (sign) keys.signedRoster(next, signer, asOwner) else next
        }

        /** The attachments of a message in the form the agent's CLI reads (`happierAttachments`). */
        fun attachmentsMeta(files: List<UploadedFile>): Map<String, JsonElement> = mapOf(
            "happierAttachments" to jsonOf(
                "kind" to "attachments.v1",
                "payload" to jsonOf("attachments" to files.map {
                    jsonOf("name" to it.name, "path" to it.path, "mimeType" to it.mime, "sizeBytes" to it.size, "sha256" to it.sha256)
                }),
            ),
        )

        /** The lines naming the attachments, added under the text the agent reads. */
        fun attachmentsBlock(files: List<UploadedFile>): String =
            files.joinToString("\n") { "${if (it.mime.startsWith("image/")) "📷" else "📎"} ${it.name}: ${it.path}" }

        /** [meta] with the chosen skills, which the agent runs before the message. */
        fun withSkills(meta: Map<String, JsonElement>, skills: List<Skill>): Map<String, JsonElement> =
            if (skills.isEmpty()) meta else meta + ("homeagentSkillsV1" to JsonArray(skills.map { jsonOf("name" to it.name, "path" to it.path) }))

        /** True when a confirmed deletion [removed] covers message [msgId] of [sid]. */
        fun dropRowsHit(removed: MessageChanges.Removed, sid: String, msgId: String): Boolean =
            removed.sessionId == sid && msgId in removed.ids

        /** Bytes read per piece when a machine file is downloaded. */
        const val CHUNK = 256 * 1024

        /** Account settings: which assistants may use a browser, and when they sleep. */
        const val ASSISTANT_BROWSER = "zenmerexAssistantBrowserV1"

        /** Account setting: each friend's identity key as first seen, by person id. */
        const val PEOPLE_KEYS = "zenmerexPeopleKeysV1"

        /** Rows read per transcript page. */
        const val PAGE = 150

        /** True for a host under the reserved `.invalid` name, which no demo ever dials. */
        internal fun hostIsReserved(serverUrl: String): Boolean =
            serverUrl.substringAfter("://").substringBefore('/').substringBefore(':').endsWith(".invalid")

        /** Reads a cached JSON file; null when it is missing or unreadable. */
        fun readJsonFile(file: File): JsonElement? =
            runCatching { if (file.isFile) HJson.parseToJsonElement(file.readText()) else null }.getOrNull()

        /** Writes [json] to [file] through a temporary file, so a crash never leaves half a cache. */
        fun writeJsonFile(file: File, json: JsonElement) {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeText(HJson.encodeToString(JsonElement.serializer(), json))
            if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        }
    }
}
