package com.zenmerex.app.ui.chat

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.Forwards
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.outbox.OutboxItem
import com.zenmerex.app.core.outbox.OutboxSender
import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.app.core.sync.AgentInstalls
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.Delivery
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.uploadAttachment
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.core.voice.MachineTts
import com.zenmerex.app.core.neural.ProviderSelection
import kotlinx.coroutines.Job
import com.zenmerex.app.core.voice.SpeechNodeFinder
import com.zenmerex.app.core.voice.SpeechNodes
import com.zenmerex.app.core.voice.Talk
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.FileNames
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.model.MessageButton
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.people.PeopleFiles
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.util.UUID

/** Forwarding to a chat by id, handed down by the host that can reach agent chats; null where none can. */
val LocalForwarder = staticCompositionLocalOf<(suspend (String, ForwardRef, String?, ForwardOptions) -> ForwardOutcome)?> { null }
fun launchAccountBindings(state: ConnectedAccounts.State, l: LaunchConfig): JsonObject? {
    if (!state.hasChoice(l.agent.id)) return null
    // A requested account is used only while still valid; otherwise the agent's default applies.
    val choice = (l.account?.takeIf { state.valid(it) } ?: state.defaultOf(l.agent.id))
    return ConnectedAccounts.bindings(l.agent.id, choice)
}
/** What a voice says when it is tried without a phrase of one's own. */
const val VOICE_SAMPLE = "Здравствуйте! Так звучит этот голос."

fun mergeModels(machine: List<ModelInfo>, published: List<ModelInfo>): List<ModelInfo> {
    if (machine.isEmpty()) return published
    val pub = published.associateBy { it.id }
    val installed = machine.map { it.id }.toSet()
    // Machine order is kept, with published entries replacing same-id ones, then published-only
    // models follow: machine [a, b], published [b', c] gives [a, b', c].
    return machine.map { pub[it.id] ?: it } + published.filter { it.id !in installed }
}
fun retainedFileSource(file: File, name: String, mime: String?, onRelease: () -> Unit): AttachmentSource =
    object : AttachmentSource {
        private var released = false
        override fun copyInto(spool: File): AttachmentDraft {
            check(!released) { "Вложение уже закрыто" }
            // 2_097_152_000 bytes is 2000 MiB; the check runs before any spool file is created.
            if (file.length() > 2_097_152_000L) error(PeopleFiles.overLimit())
            val (dest, safeName) = spoolFile(spool, name, mime)
            // A failed copy deletes the partial file before rethrowing.
            try { file.copyTo(dest, overwrite = true) } catch (e: Exception) { dest.delete(); throw e }
            return AttachmentDraft(UUID.randomUUID().toString(), dest, safeName, mime, dest.length())
        }
        // onRelease runs at most once; later copyInto calls fail the check.
        override fun release() { if (!released) { onRelease(); released = true } }
    }
// Создаёт файл в спуле под вложение. Имя санитайзится через FileNames; расширение берётся
// из него (только a-z и 0-9, от 1 до 16 символов), иначе из MIME, иначе "bin".
// Возвращает файл спула и логическое имя вложения.
fun spoolFile(spool: File, name: String, mime: String? = null): Pair<File, String> {
    spool.mkdirs()
    val safe = FileNames.forAttachment(name, mime)
    val rawExt = MediaRefs.ext(safe).takeIf { it.length in 1..16 && it.all { c -> c in 'a'..'z' || c in '0'..'9' } }
    val ext = rawExt ?: FileNames.extFor(mime) ?: "bin"
    // createTempFile picks a unique name, so attachments with equal names never overwrite each
    // other.
    val dest = java.io.File.createTempFile("share-", ".$ext", spool)
    return dest to safe
}
// Лента чата = реальные строки + оптимистичные исходящие, которых ещё нет
// среди ожидающих и подтверждённых (сравнение по localId).
fun buildChatItems(
    rows: List<ChatItem>,
    outgoing: List<OutgoingMessage>,
    pendingLocalIds: Set<String>,
    committedLocalIds: Set<String>,
): List<ChatItem> {
    // An outgoing message drops out once its localId is pending or committed, so it is never shown
    // twice; unknown states display as sending.
    val ghosts = outgoing
        .filter { (pendingLocalIds + committedLocalIds).none { id -> id == it.localId } }
        .map { o ->
            ChatItem.User(
                key = "out-${o.localId}",
                text = o.text,
                attachments = o.attachmentRefs,
                createdAt = o.createdAt,
                state = when (o.state) {
                    "failed" -> "failed"
                    "paused" -> "paused"
                    "waiting" -> "waiting"
                    "uploading" -> "uploading"
                    else -> "sending"
                },
                localId = o.localId,
                error = o.error,
                replyTo = o.replyTo,
                forward = o.forward,
            )
        }
    return rows + ghosts
}

/**
 * Один открытый чат: сессия, черновик, вложения, отправка через очередь исходящих, диктовка,
 * разговор и озвучка. Живёт в [ChatRegistry], а не в экране.
 */
class ChatController(
    val env: ChatEnv,
    val prefs: AppPrefs,
    val client: HappierClient,
    initialSessionId: String?,
    val scope: CoroutineScope,
    val outbox: OutboxSender? = null,
    private val talks: LiveTalks? = null,
) {
    /** Подсказка «@файл» для композера. */
    data class Suggestion(val path: String, val dir: String?, val insert: String)

    /** Сообщение, поставленное на время [at]; снэкбар предлагает его отменить. */
    data class ScheduledSend(val localId: String, val sessionId: String, val at: Long, val text: String)

    private val _sessionId = MutableStateFlow(initialSessionId)
    val sessionId: StateFlow<String?> = _sessionId

    /** Параметры запуска нового чата; хост может подменить их до первой отправки. */
    var launch: (LaunchConfig) -> LaunchConfig = { it }

    /** Changes the launch parameters by [change], on top of what the host set. */
    @JvmName("changeLaunch")
    fun setLaunch(change: (LaunchConfig) -> LaunchConfig) {
        val before = launch
        launch = { change(before(it)) }
    }

    /** The model service picked for the new chat; null goes back to the agent's own models. */
    fun setLaunchProvider(provider: ProviderSelection?) = setLaunch { it.copy(provider = provider) }

    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /** Короткие сообщения для снэкбара. */
    val messages: SharedFlow<String> = _messages
    fun emit(message: String) { _messages.tryEmit(message) }

    private val _status = MutableStateFlow<String?>(null)
    val status: StateFlow<String?> = _status
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy

    private val draftKey: String get() = _sessionId.value ?: "new"
    private val _draft = MutableStateFlow(TextFieldValue(prefs.draft(draftKey)))
    val draft: StateFlow<TextFieldValue> = _draft
    fun setDraft(v: TextFieldValue) {
        _draft.value = v
        prefs.setDraft(draftKey, v.text)
    }

    internal val _attachments = MutableStateFlow<List<AttachmentDraft>>(emptyList())
    val attachments: StateFlow<List<AttachmentDraft>> = _attachments

    private val _replying = MutableStateFlow<ReplyRef?>(null)
    val replying: StateFlow<ReplyRef?> = _replying

    /** Seq сообщения, к которому надо прокрутить ленту. */
    val jumpTo = MutableStateFlow<Long?>(null)

    internal val _suggestions = MutableStateFlow<List<Suggestion>>(emptyList())
    val suggestions: StateFlow<List<Suggestion>> = _suggestions

    private val _scheduledSends = MutableSharedFlow<ScheduledSend>(extraBufferCapacity = 4)
    val scheduledSends: SharedFlow<ScheduledSend> = _scheduledSends

    // Исходящие, которые ещё не попали в очередь (пока их не принял outbox или сервер).
    private val local = MutableStateFlow<List<OutgoingMessage>>(emptyList())

    /** Исходящие этого чата до подтверждения сервером: локальные и из очереди. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val outgoing: StateFlow<List<OutgoingMessage>> = _sessionId
        .flatMapLatest { sid -> if (sid != null && outbox != null) outbox.itemsFor(sid) else flowOf(emptyList()) }
        .combine(local) { queued, mine -> ChatControllerOutgoing().merge(mine, queued) }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    private val draftHost = object : DictationDraft {
        override val value: TextFieldValue get() = _draft.value
        override val key: String get() = draftKey
        override fun put(v: TextFieldValue) = setDraft(v)
        override fun say(message: String) = emit(message)
        override fun send() { send(Delivery.Send) }
        override val sendsFiles: Boolean get() = true
        override fun sendFiles(files: List<File>) = sendRecordings(files)
    }

    val dictator: Dictator = Dictator(env.newRecorder(), prefs, client, scope, draftHost,
        machine = ChatControllerDictator(this))
    val dictation: StateFlow<Dictation> get() = dictator.state

    val speakerState: StateFlow<Speaker.State>? get() = env.speaker?.state

    init {
        scope.launch { dictation.collect(ChatControllerAutoSpeechCollector(this@ChatController)) }
    }

    /** Машина чата, на которой идёт распознавание речи. */
    fun dictationMachine(): String = chatMachine() ?: client.speechNode(SpeechNodes.Kind.Stt)

    /** Runs [block] with the client and the session id, then tells how it went. */
    fun act(label: String, block: suspend (HappierClient, String) -> Unit) {
        val sid = _sessionId.value ?: return emit("Чат ещё не создан")
        scope.launch { ChatControllerAct(block, this@ChatController, sid, label).invoke() }
    }

    // ── Отправка

    /**
     * Отправляет черновик с вложениями. Пустое сообщение без вложений не уходит. Сообщение видно в
     * ленте как исходящее, пока сервер его не подтвердит.
     */
    fun send(delivery: Delivery = Delivery.Send, deliverAt: Long? = null): Boolean {
        val text = _draft.value.text.trim()
        val files = _attachments.value
        if (text.isEmpty() && files.isEmpty()) return false
        if (files.any { it.progress != null }) { emit("Вложения ещё готовятся"); return false }
        val msg = OutgoingMessage(
            localId = UUID.randomUUID().toString(), text = text, attachments = files,
            createdAt = System.currentTimeMillis(), state = "sending", delivery = delivery,
            deliverAt = deliverAt, replyTo = _replying.value,
        )
        setDraft(TextFieldValue(""))
        _attachments.value = emptyList()
        _replying.value = null
        local.update { it + msg }
        scope.launch { deliver(msg) }
        return true
    }

    private suspend fun deliver(msg: OutgoingMessage) {
        try {
            val sid = _sessionId.value ?: createSession()
            val uploaded = msg.attachments.map { a ->
                client.uploadAttachment(a.file, null, {}, sid, msg.localId, a.name, a.mimeType ?: MediaRefs.mime(a.name), {})
            }
            val item = msg.toOutboxItem(sid, uploaded)
            when {
                msg.deliverAt != null -> {
                    client.schedule(sid, item.text, msg.deliverAt, item.displayText, item.extraMeta, msg.localId)
                    _scheduledSends.tryEmit(ScheduledSend(msg.localId, sid, msg.deliverAt, msg.text))
                }
                outbox != null -> outbox.enqueue(item)
                else -> client.enqueue(sid, item.text, msg.delivery, item.displayText, item.extraMeta, msg.localId)
            }
            local.update { all -> all.filterNot { it.localId == msg.localId } }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val error = ErrorText.of(e, "Не отправлено")
            local.update { all -> all.map { if (it.localId == msg.localId) it.copy(state = "failed", error = error) else it } }
            emit(error)
        }
    }

    /** Создаёт сессию по параметрам запуска и делает её сессией этого чата. */
    private suspend fun createSession(): String {
        val agent = AgentKind.of(prefs.lastAgent) ?: AgentKind.Claude
        val l = launch(LaunchConfig(agent, prefs.lastMachineId, prefs.lastDirectory, prefs.lastModel(agent.id),
            prefs.lastEffort(agent.id), prefs.lastPermission(agent.id), subagents = prefs.launchHelpers,
            writeAsMe = prefs.launchWriteAsMe))
        val machine = l.machineId ?: error("Выберите компьютер")
        val sid = client.spawnSession(machine, l.directory, l.agent.id, l.modelId, l.effort, l.permissionMode)
        val old = draftKey
        _sessionId.value = sid
        dictator.rekey(old, sid)
        return sid
    }

    /** Новый чат для «Поделиться»: сессия создаётся сразу. */
    suspend fun createShareSession(): String = _sessionId.value ?: createSession()

    /** Пересылает [ref] в чат [target] с комментарием. */
    suspend fun forward(
        target: String, ref: ForwardRef, comment: String, options: ForwardOptions,
        localIdOverride: String? = null, attachmentPathsOverride: List<String>? = null,
    ): ForwardOutcome {
        val shown = if (options.hideCaptions) ref.withoutCaptions() else ref
        val text = Forwards.agentText(shown, comment)
        val localId = localIdOverride ?: UUID.randomUUID().toString()
        val meta = mapOf(Forwards.META to Forwards.meta(shown))
        val item = OutboxItem(localId, target, text, Forwards.ownText(shown, comment), meta, Delivery.Send,
            System.currentTimeMillis(), ownedFiles = attachmentPathsOverride.orEmpty())
        return try {
            if (outbox != null) outbox.enqueue(item) else client.enqueue(target, text, Delivery.Send, item.displayText, meta, localId)
            ForwardOutcome(true, if (outbox != null) "Сообщение в очереди" else "Переслано")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ForwardOutcome(false, ErrorText.of(e, "Не удалось переслать"))
        }
    }

    // ── Вложения

    fun addSources(sources: List<AttachmentSource>, asFile: Boolean = false) {
        scope.launch(Dispatchers.IO) {
            try { ChatControllerAddSources(sources, this@ChatController, asFile).invoke() }
            finally { sources.forEach { it.release() } }
        }
    }

    fun addFile(file: File, name: String, mime: String?) =
        addSources(listOf(AttachmentSource { spool ->
            val (dest, safe) = spoolFile(spool, name, mime)
            file.copyTo(dest, overwrite = true)
            AttachmentDraft(UUID.randomUUID().toString(), dest, safe, mime, dest.length())
        }))

    fun removeAttachment(id: String) = _attachments.update { all -> all.filterNot { it.id == id } }

    private fun sendRecordings(files: List<File>) {
        scope.launch(Dispatchers.IO) {
            val copies = ChatControllerSendRecordings(files, this@ChatController).copies()
            if (copies.isEmpty()) return@launch
            _attachments.update { it + copies }
            withContext(Dispatchers.Main.immediate) { send() }
        }
    }

    // ── Действия над сообщениями

    fun replyTo(ref: ReplyRef?) { _replying.value = ref }

    /** Текст сообщения снова в черновик, для правки. */
    fun editAgain(text: String) = setDraft(TextFieldValue(text, TextRange(text.length)))

    /** Тот же текст ещё раз, новым сообщением. */
    fun resend(text: String) {
        if (text.isBlank()) return
        val keep = _draft.value
        val keepFiles = _attachments.value
        val keepReply = _replying.value
        _attachments.value = emptyList()
        _replying.value = null
        _draft.value = TextFieldValue(text)
        send()
        setDraft(keep)
        _attachments.value = keepFiles
        _replying.value = keepReply
    }

    /** «Повторить» исходящее: из очереди — сразу, локальное — заново. */
    fun retry(localId: String) {
        if (outbox?.find(localId) != null) return outbox.retryNow(localId)
        val msg = local.value.firstOrNull { it.localId == localId } ?: return
        local.update { all -> all.map { if (it.localId == localId) it.copy(state = "sending", error = null) else it } }
        scope.launch { deliver(msg) }
    }

    /** Снимает исходящее с очереди и оставляет его в ленте на паузе. */
    fun pause(localId: String) {
        val item = outbox?.withdraw(localId) ?: return
        local.update { it + item.toOutgoingMessage().copy(state = "paused") }
    }

    /** Исходящее обратно в композер: из очереди и из ленты. */
    fun restoreToComposer(localId: String) {
        val msg = outbox?.withdraw(localId)?.toOutgoingMessage()
            ?: local.value.firstOrNull { it.localId == localId } ?: return
        local.update { all -> all.filterNot { it.localId == localId } }
        editAgain(msg.text)
        _attachments.update { it + msg.attachments }
        msg.replyTo?.let { _replying.value = it }
    }

    /** Отменяет запланированную отправку и возвращает текст в черновик. */
    fun undoScheduled(send: ScheduledSend) {
        scope.launch {
            runCatching { client.cancelScheduled(send.sessionId, send.localId) }
                .onSuccess { if (_draft.value.text.isEmpty()) editAgain(send.text) }
                .onFailure { emit(ErrorText.of(it, "Не удалось отменить")) }
        }
    }

    /** Старшая страница истории. */
    fun loadOlder(reader: Any? = null) {
        val sid = _sessionId.value ?: return
        scope.launch { runCatching { client.loadOlder(sid, reader) }.onFailure { emit(ErrorText.of(it, "История не загрузилась")) } }
    }

    // ── Диктовка, разговор, озвучка

    fun onMicPressed(record: () -> Unit) = dictator.onMicPressed(record)

    fun startDictation() {
        talks?.takeMicrophone()
        dictator.startDictation()
    }

    private val speechNodes: SpeechNodeFinder by lazy { SpeechNodeFinder(client) }
    private fun chatMachine(): String? = _sessionId.value?.let { client.sessions.value[it]?.machineId }

    val canTalk: Boolean get() = talks != null && env.talkAudio != null && _sessionId.value != null

    /** Начинает разговор голосом в этом чате; прежний разговор другого чата завершается. */
    fun startTalk(host: Any? = null) {
        val sid = _sessionId.value ?: return emit("Чат ещё не создан")
        val t = talks ?: return emit("Разговор голосом недоступен")
        val audio = env.talkAudio?.invoke() ?: return emit("Разговор голосом недоступен")
        dictator.onBackground()
        var live: LiveTalks.Live? = null
        val talk = Talk(
            client, node = { speechNodes.pick(SpeechNodes.Kind.Voice, chatMachine()).machineId?.let { it to (client.machines.value[it]?.host ?: it) } },
            none = { "Нет компьютера, который говорит" }, sessionId = sid, audio = audio, scope = scope,
            voiceId = prefs.ttsVoice(sid), seed = prefs.ttsSeed(sid), stress = prefs.ttsStress(sid),
            fillers = prefs.talkFillers(), bargeIn = prefs.talkBargeIn(), micMode = prefs.talkMic(),
            echoCanceller = prefs.talkEchoCanceller(), endSilenceMs = prefs.talkEndSilenceMs(),
            continueMs = prefs.talkContinueMs(), onlyMe = prefs.talkOnlyMe(),
            // What the assistant is shown of the screen, and a shot of it, while this talk is the live one.
            screen = { live?.let(t::place) }, shot = { startTalkShot({ live }, t) },
        )
        live = LiveTalks.Live(this, talk, sid, host, client.sessions.value[sid]?.seq ?: 0L)
        t.started(live)
        talk.start()
    }

    fun endTalk() {
        val t = talks ?: return
        t.current.value?.takeIf { it.controller === this }?.talk?.close()
        t.ended(this)
    }

    suspend fun speechNode(kind: SpeechNodes.Kind): SpeechNodes.Pick = speechNodes.pick(kind, chatMachine())

    fun stopSpeaking() { env.speaker?.stop() }

    // The owner and key of the last line spoken aside, so that only its owner stops it.
    private var aside: Pair<Any, String>? = null

    /**
     * Speaks [text] under [key] through this chat's voice for another surface (a game's lines), apart from the
     * chat's own replies; [onNotice] gets what keeps it from being heard.
     */
    fun speakAside(key: String, text: String, owner: Any, onNotice: (String) -> Unit): Job? {
        val speaker = env.speaker ?: return null.also { onNotice("Озвучка недоступна") }
        val sid = _sessionId.value
        return scope.launch {
            val node = speechNode(SpeechNodes.Kind.Voice).let { it.machineId ?: return@launch onNotice(it.note ?: "Нет компьютера, который говорит") }
            aside = owner to key
            speaker.speak(client, node, key, text, sid?.let { prefs.ttsVoice(it) }, seed = sid?.let { prefs.ttsSeed(it) },
                stress = sid?.let { prefs.ttsStress(it) } ?: true,
                onUnavailable = { st -> onNotice(st?.let { MachineTts.message(it, client.machines.value[node]?.host ?: node) }?.ifEmpty { null } ?: "Голос недоступен") },
                onError = onNotice, sessionId = sid)
        }
    }

    // ── Голос ответов: компьютер, который говорит, его модели, голоса и видеокарта

    /** Where the voice runs: the computer's name, its voice status and the route's note; all null without one. */
    data class VoiceRoute(val machine: String?, val status: MachineTts.Status?, val note: String?)

    /** Tells when another computer is chosen for the voice. */
    val voiceRouteChanges: Flow<String> get() =
        client.accountSettings.map { client.speechNode(SpeechNodes.Kind.Voice) }.distinctUntilChanged().drop(1)

    val speakerMetrics: StateFlow<Pair<String, MachineTts.Metrics>?>? get() = env.speaker?.metrics

    private fun machineName(id: String): String = client.machines.value[id]?.host ?: id

    private suspend fun voiceMachine(): String =
        speechNode(SpeechNodes.Kind.Voice).let { it.machineId ?: error(it.note ?: "Выберите компьютер для голоса") }

    suspend fun voiceStatus(): VoiceRoute {
        val pick = speechNode(SpeechNodes.Kind.Voice)
        val id = pick.machineId ?: return VoiceRoute(null, null, pick.note)
        return VoiceRoute(machineName(id), speechNodes.ttsStatus(id, fresh = true), pick.note)
    }

    /** The voice status asked anew, or null when no computer speaks for this chat. */
    suspend fun voiceCheck(): MachineTts.Status? =
        speechNode(SpeechNodes.Kind.Voice).machineId?.let { speechNodes.ttsStatus(it, fresh = true) }

    /** Reads the voice status anew, so that later speech picks its computer by what is true now. */
    fun refreshVoice() { scope.launch { runCatching { voiceCheck() } } }

    /** Checks the voice again; gives what still keeps it from speaking, or null. */
    suspend fun recheckVoice(): String? = voiceOutcome(voiceCheck())

    /** Runs [action] on the computer's speech stack ("enable" switches the voice on); gives what went wrong, or null. */
    suspend fun controlStack(action: String): String? {
        require(action == "enable") { "Неизвестное действие: $action" }
        return voiceOutcome(MachineTts.enable(client, voiceMachine()))
    }

    private suspend fun voiceOutcome(status: MachineTts.Status?): String? = when (status?.state) {
        null -> "Выберите компьютер для голоса"
        MachineTts.State.Ready, MachineTts.State.Preparing -> null
        else -> MachineTts.message(status, speechNode(SpeechNodes.Kind.Voice).machineId?.let(::machineName) ?: "компьютер")
    }

    /** Tells the user what keeps the computer [machineId] from speaking. */
    fun showVoice(machineId: String, status: MachineTts.Status) {
        if (status.state != MachineTts.State.Ready) emit(MachineTts.message(status, machineName(machineId)))
    }

    suspend fun voiceCards(): MachineTts.Cards = MachineTts.cards(client, voiceMachine())

    suspend fun setVoiceCard(card: String): MachineTts.Status = MachineTts.setCard(client, voiceMachine(), card)

    suspend fun setVoiceModel(model: String): MachineTts.Status = MachineTts.setModel(client, voiceMachine(), model)

    suspend fun setVoiceModelParams(model: String, params: JsonObject?, reset: Boolean = false): MachineTts.Status =
        MachineTts.setModelParams(client, voiceMachine(), model, params, reset)

    suspend fun removeVoiceModel(model: String): MachineTts.Status = MachineTts.removeModel(client, voiceMachine(), model)

    /** The chat's voice; null for the computer's default. */
    fun ttsVoice(): String? = _sessionId.value?.let { prefs.ttsVoice(it) }

    fun setTtsVoice(voiceId: String) { _sessionId.value?.let { prefs.setTtsVoice(it, voiceId) } }

    fun ttsSeed(): Int? = _sessionId.value?.let { prefs.ttsSeed(it) }

    fun setTtsSeed(seed: Int?) { _sessionId.value?.let { prefs.setTtsSeed(it, seed) } }

    /** Adds a voice of one's own from a recording and makes it this chat's voice. */
    suspend fun addVoice(name: String, audio: ByteArray): MachineTts.Voice =
        MachineTts.addVoice(client, voiceMachine(), name, audio).also { setTtsVoice(it.id) }

    /** Adds a voice from a picked file, named after the file; gives the new voice's id. */
    suspend fun addVoiceFile(fileName: String, audio: ByteArray): String? =
        addVoice(fileName.substringBeforeLast('.').take(60).ifBlank { "Голос" }, audio).id

    /** Removes a voice of one's own; a chat that spoke with it goes back to the default voice. */
    suspend fun removeVoice(voiceId: String): MachineTts.Status =
        MachineTts.removeVoice(client, voiceMachine(), voiceId).also { if (ttsVoice() == voiceId) setTtsVoice("default") }

    /** Removes [voice]; gives the chat's voice after it. */
    suspend fun deleteVoice(voice: MachineTts.Voice): String? { removeVoice(voice.id); return ttsVoice() }

    /** Speaks [sample] (or a short greeting) in the voice [voiceId], under the key the voice rows show as playing. */
    fun previewVoice(voiceId: String, sample: String = VOICE_SAMPLE) {
        val speaker = env.speaker ?: return emit("Озвучка недоступна")
        val sid = _sessionId.value
        scope.launch {
            val pick = speechNode(SpeechNodes.Kind.Voice)
            val node = pick.machineId ?: return@launch emit(pick.note ?: "Выберите компьютер для голоса")
            speaker.speak(client, node, "preview:$voiceId", sample, voiceId, seed = ttsSeed(),
                stress = sid?.let { prefs.ttsStress(it) } ?: true,
                onUnavailable = { st -> st?.let { showVoice(node, it) } }, onError = ::emit, sessionId = sid)
        }
    }

    /** Words the user agreed to add to the dictation vocabulary. */
    fun addToVocabulary(terms: List<String>) = prefs.addSttTerms(terms)

    // ── Ответы вслух сами собой

    /** Which finished replies each surface of this chat reads aloud by itself. */
    val autoSpeech = AutoSpeechAdmission()
    private val autoSurfaces = HashSet<Any>()

    /**
     * A surface showing [items] asks for automatic speech: the first call enters it (what it shows counts as
     * heard), later ones speak a newly finished reply while [enabled], [visible] and [ready]; [isReady] and
     * [shouldSpeak] are asked again right before it sounds.
     */
    fun autoSpeak(surface: Any?, items: List<ChatItem>, seq: Long?, enabled: Boolean, visible: Boolean, ready: Boolean,
                  isReady: () -> Boolean, shouldSpeak: () -> Boolean) {
        val token = surface ?: return
        if (autoSurfaces.add(token)) return autoSpeech.enter(token, _sessionId.value, seq, items)
        val item = autoSpeech.next(token, items, seq, enabled, visible, ready) ?: return
        val speaker = env.speaker ?: return
        val sid = _sessionId.value
        scope.launch { speakGuarded({ isReady() && shouldSpeak() }, this@ChatController, sid, item, speaker, token) }
    }

    /** The surface is gone: what it was reading by itself stops. */
    fun releaseAutoSpeech(surface: Any) {
        autoSurfaces.remove(surface)
        env.speaker?.stopAutomatic(surface)
    }

    /** Stops the line spoken aside, if [owner] spoke it and it still plays. */
    fun stopAside(owner: Any) {
        val (who, key) = aside ?: return
        if (who !== owner) return
        aside = null
        if ((env.speaker?.state?.value as? Speaker.State.Busy)?.key == key) env.speaker.stop()
    }

    fun stopAutoSpeaking() { env.speaker?.stopAutomatic(this) }

    // ── Агент на компьютере: его сборка, стоящая версия и обновление

    /** The runner build of each computer, by machine id. */
    val nodeBuilds: StateFlow<Map<String, String>> = client.machines
        .map { all -> all.mapNotNull { (id, m) -> m.daemonBuild?.let { id to it } }.toMap() }
        .stateIn(scope, SharingStarted.Eagerly, emptyMap())

    private val _agentCli = MutableStateFlow<Map<String, AgentTools.Found>>(emptyMap())
    /** What the chat's computer has installed of the chat's agent, by "machineId|agentId"; read from the computer while shown. */
    val agentCli: StateFlow<Map<String, AgentTools.Found>> = client.sessions.map { chatAgent() }.distinctUntilChanged()
        .onEach { it?.let { (m, a) -> readAgentCli(m, a) } }
        .combine(_agentCli) { _, found -> found }
        .stateIn(scope, SharingStarted.WhileSubscribed(), emptyMap())

    private fun chatAgent(): Pair<String, AgentKind>? =
        _sessionId.value?.let { client.sessions.value[it] }?.let { s -> s.machineId?.let { m -> s.agent?.let { m to it } } }

    /** Whether the chat's agent is being updated on its computer. */
    val agentCliUpdating: StateFlow<Boolean> = client.agentInstalls.jobs
        .combine(client.sessions) { jobs, _ -> chatAgent()?.let { (m, a) -> jobs[AgentInstalls.Key(m, a.id)]?.running } == true }
        .stateIn(scope, SharingStarted.Eagerly, false)

    private val _restartSuggested = MutableStateFlow<String?>(null)
    /** The session whose agent was updated on the computer: the new version runs after a restart. */
    val restartSuggested: StateFlow<String?> = _restartSuggested

    val accountSettings: StateFlow<JsonObject?> get() = client.accountSettings

    private suspend fun readAgentCli(machineId: String, agent: AgentKind) {
        val found = runCatching { AgentTools.detect(client, machineId, latest = true, only = listOf(agent.id)) }.getOrNull() ?: return
        found[agent.id]?.let { f -> _agentCli.update { it + ("$machineId|${agent.id}" to f) } }
    }

    /** The offer to update [agent] ([installed] on the computer), or null when there is nothing newer to put. */
    fun agentCliUpdate(agent: AgentKind, installed: AgentTools.Found?, title: String, account: JsonObject?): String? =
        if (installed == null || !AgentTools.canUpdate(installed, AgentTools.ownCopyChosen(account, agent.id))) null
        else "$title ${installed.version ?: ""} на компьютере устарел: вышла версия ${installed.latest ?: "новее"}"

    /** Updates [agent] on [machineId]; once it is updated, the chat suggests a restart to run the new version. */
    fun updateAgentCli(agent: AgentKind, machineId: String) {
        val tool = AgentTools.all.firstOrNull { it.id == agent.id } ?: return
        val sid = _sessionId.value
        scope.launch {
            val r = client.agentInstalls.run(machineId, tool, AgentInstall.Intent.Update, _agentCli.value["$machineId|${agent.id}"])
            emit(r.message)
            if (r.ok && !r.alreadyCurrent) _restartSuggested.value = sid
            readAgentCli(machineId, agent)
        }
    }

    // ── Жизненный цикл

    /** Приложение ушло в фон: запись диктовки останавливается. */
    fun onBackground() = dictator.onBackground()

    /** Пользователь ушёл из чата. */
    fun leftChat() {
        dictator.dropSendAfter(leaving = true)
        _sessionId.value?.let { client.closeSession(it, viewing = true) }
        _suggestions.value = emptyList()
    }

    fun dispose() {
        dictator.dispose()
        endTalk()
    }
}

/** An agent's offered reminder put on the chat's schedule, under the reminder's own id so its button shows it as put. */
internal fun chatScreenBodyPutReminder(controller: ChatController, reminder: MessageButton.Reminder) =
    controller.act("Напоминание поставлено") { client, sid ->
        client.schedule(sid, reminder.text, reminder.at, localId = reminder.localId)
    }
