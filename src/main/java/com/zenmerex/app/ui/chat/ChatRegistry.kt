package com.zenmerex.app.ui.chat

import androidx.compose.runtime.staticCompositionLocalOf

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.ForwardedMessage
import com.zenmerex.app.core.outbox.OutboxSender
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.core.voice.SpeechNodeFinder
import com.zenmerex.app.core.voice.SttWords
import com.zenmerex.app.ui.people.PeopleOutbox
import com.zenmerex.app.ui.shell.IncomingShare
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow


val LocalChatRegistry = staticCompositionLocalOf<ChatRegistry?> { null }

/**
 * Владеет контроллерами чатов и диктовками: ChatController живёт здесь,
 * а не в экране, и переиспользуется по id сессии.
 */
class ChatRegistry(
    private val env: ChatEnv,
    private val prefs: AppPrefs,
    private val client: HappierClient,
    private val scope: CoroutineScope,
    /** Очередь исходящих: ChatController отправляет через неё. */
    private val outbox: OutboxSender? = null,
    private val isCurrentAccount: () -> Boolean = { true },
) {
    // Keyed by session id, plus the "new" key for a chat without a session.
    private val controllers = HashMap<String, ChatController>()
    /** Какая поверхность какой чат сейчас держит. */
    private val recipients = HashMap<Any, String>()

    val talks = LiveTalks(client, prefs, scope, env.spoolDir, env.talkKeeper)

    /** Следит за диктовками чатов, с которых ушёл пользователь. */
    val awayDictation = AwayDictation(scope)

    val speakerState: StateFlow<Speaker.State>? get() = env.speaker?.state

    /** «Поделиться» доступно, пока реестр подключён и аккаунт текущий. */
    val shareActive: Boolean get() = shareAttached && isCurrentAccount()

    val shareSpool: File get() = env.spoolDir

    val shareScope: CoroutineScope get() = scope

    // Диктовки вне чата, по ключу.
    private val dictators = HashMap<String, Dictator>()
    // lazy: the finder is created only on the first dictation outside a chat.
    private val speechNodes: SpeechNodeFinder by lazy { SpeechNodeFinder(client) }

    /** Диктовка по ключу; создаётся при первом обращении. */
    fun dictation(key: String, words: SttWords, draft: () -> DictationDraft): Dictator =
        dictators.getOrPut(key) { Dictator(env.newRecorder(), prefs, client, scope,
            draft(), speechNodes, words = words) }

    /** Останавливает все записи, кроме [current]: записывать может только одна диктовка. */
    private fun endOtherRecordings(current: Any?) {
        // The comparison is by identity. current may be a controller or a Dictator, so the type is
        // Any?.
        controllers.values.forEach { if (it !== current && it.dictation.value is Dictation.Recording) it.onBackground() }
        dictators.values.forEach { if (it !== current && it.state.value is Dictation.Recording) it.onBackground() }
    }

    /** Поднимает диктовку после разрешения на микрофон, забирая микрофон у остальных. */
    fun startDictation(d: Dictator, record: (() -> Unit) -> Unit) {
        d.onMicPressed {
            record {
                /**
                 * Other recordings are stopped only inside the record callback, so a denied
                 * permission stops nothing.
                 */
                endOtherRecordings(d)
                talks.takeMicrophone()
                d.startDictation()
            }
        }
    }

    private var shareAttached = true

    fun activateShares() { shareAttached = true }
    fun deactivateShares() { shareAttached = false }

    /** Создаёт новый чат на машине [machine] в папке [path] и возвращает id сессии. */
    suspend fun createShareChat(machine: String, path: String): String {
        // check throws IllegalStateException carrying this message.
        check(shareActive && AppLock.current?.contentHidden() != true) { "Откройте ZenmeRex заново" }
        val node = client.machines.value[machine]
        check(node?.active == true) { "Компьютер не в сети" }
        val c = made(ChatController(env, prefs, client, null, scope, outbox, talks))
            .also { it.launch = { base -> base.copy(machineId = machine, directory = path) } }
        val id = c.createShareSession()
        // The session id is known only after createShareSession. Until then the controller is not
        // in the map under any key.
        controllers[id] = c
        return id
    }

    /** Отправляет входящий «Поделиться» в чат [target]: людям — через
     *  PeopleOutbox, агенту — пересылкой через контроллер. */
    suspend fun sendShare(share: IncomingShare,
                          target: String, text: String): ForwardOutcome {
        val self = Accounts.idOf(client.creds)
        // claim до любых побочных эффектов: чужой аккаунт не заберёт вложения.
        if (!shareActive || !share.claim(self) || AppLock.current?.contentHidden() == true)
            return ForwardOutcome(false, "Аккаунт изменился или приложение заблокировано", false)
        val node = client.sessions.value[target]
            ?: return ForwardOutcome(false, "Чат недоступен", false)
        val deliveryId = share.deliveryId(self, target)
        // Повторная доставка того же шара не дублирует отправку.
        if (People.isChat(node)) {
            val o = PeopleOutbox.of(client)
            if (o.queue.value.any { it.localId == deliveryId })
                return ForwardOutcome(true, "Сообщение уже в очереди")
        }
        // People chats go through PeopleOutbox, so a missing outbox only blocks agent chats.
        if (!People.isChat(node) && outbox == null)
            return ForwardOutcome(false, "Не удалось сохранить сообщение в очередь")
        // This check runs for people chats too, so a delivery already in the agent outbox is
        // reported as queued rather than sent twice.
        if (outbox?.find(deliveryId) != null)
            return ForwardOutcome(true, "Сообщение уже в очереди")
        // Copies are taken only after every early return. From here on, each failure path deletes
        // them, so nothing is left behind on disk.
        val copies = share.takePreparedCopies(self)
        try {
            if (People.isChat(node)) {
                PeopleOutbox.of(client).send(PeopleOutbox.Outgoing(
                    target, deliveryId, text, drafts = copies))
                return ForwardOutcome(true, "Сообщение в очереди")
            }
            val atts = copies.map { AttachmentRef(it.name, null, it.mimeType, it.sizeBytes, it.file.path) }
            // A single message that carries only attachments, with no text.
            val full = ForwardRef(null, "", listOf(ForwardedMessage("", "", true, attachments = atts)))
            val disp = forSurface(target)
            val outcome = disp.forward(target, full, text,
                ForwardOptions(wrapInAgentTask = true),
                localIdOverride = deliveryId, attachmentPathsOverride = copies.map { it.file.path })
            if (!outcome.ok) {
                // Неудача: временные копии никому не переданы, удаляем их.
                withContext(NonCancellable + Dispatchers.IO) { copies.forEach { it.file.delete() } }
            }
            return outcome
        } catch (e: Exception) {
            // CancellationException is also caught here. NonCancellable lets the copies be deleted
            // even after cancellation, and the rethrow keeps the failure visible to the caller.
            withContext(NonCancellable + Dispatchers.IO) { copies.forEach { it.file.delete() } }
            throw e
        }
    }

    /** Пересылка в чат [target] через его контроллер. */
    suspend fun forward(target: String, ref: ForwardRef,
                        comment: String, options: ForwardOptions): ForwardOutcome =
        forSurface(target).forward(target, ref, comment, options)

    /** Контроллер чата без ухода из остальных. */
    fun forSurface(sessionId: String): ChatController =
        controllers.getOrPut(sessionId) { made(ChatController(env, prefs, client, sessionId, scope, outbox, talks)) }

    /** Привязывает поверхность к чату; прежний чат, если его больше никто
     *  не держит, покидается. */
    fun retainRecipient(surface: Any, sessionId: String) {
        val prev = recipients.put(surface, sessionId)
        // The old chat is left only if no other surface still holds it. Rebinding to the same id
        // leaves nothing.
        if (prev != null && prev != sessionId &&
            !recipients.values.contains(prev)) controllers[prev]?.leftChat()
    }

    /** Отвязывает поверхность; чат, который больше никто не держит, уходит в фон. */
    fun releaseRecipient(surface: Any) {
        val prev = recipients.remove(surface)
        if (prev != null && !recipients.values.contains(prev)) {
            controllers[prev]?.onBackground()
        }
    }

    /** Диктовка в чат поверхности; остальные записи останавливаются. */
    fun startSurfaceDictation(sessionId: String) {
        val c = forSurface(sessionId)
        // c is passed in so its own recording is not stopped before the mic press.
        endOtherRecordings(c)
        c.onMicPressed(c::startDictation)
    }

    fun forSession(sessionId: String): ChatController =
        forSurface(sessionId).also { leaveOthers(it) }

    /** Покидает все чаты, кроме [current] и тех, что держат поверхности. */
    private fun leaveOthers(current: ChatController) =
        controllers.values.forEach {
            // A controller without a session id is never among the recipients, so it is always
            // left unless it is current.
            if (it !== current && it.sessionId.value !in recipients.values) it.leftChat()
        }

    fun newChat(): ChatController {
        // The "new" controller is reused only while it has no session. Once it has one, a fresh
        // controller takes the "new" key.
        controllers["new"]?.takeIf { it.sessionId.value == null }?.let {
            leaveOthers(it)
            return it
        }
        return made(ChatController(env, prefs, client, null, scope, outbox, talks))
            .also { controllers["new"] = it; leaveOthers(it) }
    }

    fun adopt(c: ChatController) {
        // Without a session id, adopt does nothing.
        c.sessionId.value?.let {
            controllers[it] = c
            // "new" is removed only if it still points to this controller, so a newer empty chat
            // is not dropped.
            if (controllers["new"] === c) controllers.remove("new")
        }
    }

    /** Уводит в фон все чаты и диктовки. */
    fun onBackground() {
        controllers.values.forEach { it.onBackground() }
        dictators.values.forEach { it.onBackground() }
    }

    /** Регистрирует диктовку нового контроллера в [awayDictation]. */
    private fun made(c: ChatController): ChatController {
        awayDictation.watch(c.dictator) { c.sessionId.value ?: "new" }
        return c
    }

    fun dispose() {
        // This is reset first so shareActive turns false and later share calls fail their checks.
        shareAttached = false
        controllers.values.forEach { it.dispose() }
        dictators.values.forEach { it.dispose() }
    }
}
