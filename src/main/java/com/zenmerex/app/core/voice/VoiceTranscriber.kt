package com.zenmerex.app.core.voice

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.player.PlayFiles
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.createTempDirectory
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Расшифровывает голосовые через компьютер пользователя и запоминает результат.
 * Один мьютекс на всех: расшифровки идут по очереди, а готовый текст не считается заново.
 */
class VoiceTranscriber(
    private val client: HappierClient,
    private val prefs: AppPrefs,
) {
    val store: VoiceTranscripts get() = client.voiceTranscripts
    private val nodes = SpeechNodeFinder(client)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // Прошлые результаты грузятся в фоне.
        scope.launch { store.load() }
    }

    /** По нажатию: пока идёт расшифровка — ничего; готовый текст — свернуть или развернуть;
     *  иначе начать расшифровку, а ошибку записать в хранилище. */
    fun tap(item: PlayItem, action: SttAction? = null) {
        val id = item.id
        when (val s = store.states.value[id]) {
            is VoiceTranscripts.State.Working -> return
            is VoiceTranscripts.State.Done -> {
                // Flips the fold: it passes true when the note is not yet folded.
                store.fold(id, id !in store.folded.value)
                return
            }
            else -> {}
        }
        // Marked as working before the coroutine starts, so a second tap in between returns early
        // instead of starting a second decode.
        store.working(id)
        scope.launch {
            runCatching { recognise(item, action) }.onFailure {
                AppLog.w(TAG, "voice ${id.take(12)}: ${it.message}")
                val short = it as? Unavailable
                // Unavailable keeps its own message and action; any other error goes through
                // ErrorText with a fallback.
                store.failed(id, short?.message ?: ErrorText.of(it, "Не удалось расшифровать"), short?.action)
            }
        }
    }

    /**
     * Расшифровать файл [source] под ключом [id] тем же путём, что и кнопка.
     * Если текст для [id] уже есть, он возвращается без новой расшифровки.
     */
    suspend fun hear(id: String, source: File, chatMachine: String?): String = one.withLock {
        // Cached text returns at once, including EMPTY, so a note with no words is never decoded
        // again.
        store.text(id)?.let { return@withLock it }
        val size = withContext(Dispatchers.IO) { source.length() }
        // Больше 12 МиБ не расшифровываем.
        if (size > 12L * 1024 * 1024) {
            throw SttException("Запись больше голосового — без расшифровки", false)
        }
        val text = words(chatMachine, false) { root ->
            pcmCopy(source, File(root, "voice.wav"))
        }
        store.put(id, text)
        text
    }

    /** Одна расшифровка: выбрать маршрут, подготовить WAV во временной папке и распознать по частям.
     *  Папка удаляется в любом случае. */
    private suspend fun words(chatMachine: String?, fresh: Boolean, wav: suspend (File) -> File): String {
        val server = SttRoutes.server(prefs.resolveStt(client.happierSttConfig()))
        // Компьютер чата годится, только если он среди известных машин.
        val machine = chatMachine?.takeIf { it in client.machines.value }
        // fresh is true only when a tap carries an action; hear always passes false.
        val route = nodes.sttRoute(server, machine, fresh, WORDS).first
        if (route is SttRoute.Unavailable) {
            // An action is kept only if it names a machine to enable on.
            throw Unavailable(route.message, route.action?.takeIf { it.enableOn != null })
        }
        val dir = withContext(Dispatchers.IO) { createTempDirectory("zenmerex-voice-") }
        try {
            val file = wav(dir)
            val text = try {
                val plan = LongSpeech.planOf(file)
                LongSpeech.recognise(file, plan) { chunk ->
                    SpeechNodeFinder.recognise(
                        client, route, chunk, prefs.sttLanguage,
                        SttHints.prompt(client, prefs), client.happierSttConfig()?.model,
                    )
                }
            } catch (e: SttException) {
                // Компьютер, который не справился, забывается.
                if (route is SttRoute.Machine) nodes.forgetStt(route.machineId)
                throw e
            }
            // Blank text becomes EMPTY, so the stored answer is never blank.
            return text.ifBlank { EMPTY }
        } finally {
            // Runs in finally, so the temporary folder is removed on failure too.
            withContext(Dispatchers.IO) { dir.deleteRecursively() }
        }
    }

    /** Расшифровать негде; [action], если есть, предлагает включить распознавание. */
    private class Unavailable(override val message: String, val action: SttAction?) : Exception(message)

    /**
     * Runs under the shared lock, so the cache check below sees any text stored while this call
     * waited.
     */
    private suspend fun recognise(item: PlayItem, action: SttAction?): Unit = one.withLock {
        // Another caller may have answered while this one waited its turn.
        if (store.text(item.id) != null) return@withLock
        action?.enableOn?.let { nodes.enableStt(it) }
        val chatMachine = item.chat?.let { client.sessions.value[it]?.machineId }
        val text = words(chatMachine, action != null) { root ->
            item.fetch { src -> pcmCopy(src, File(root, "voice.wav")) }
        }
        store.put(item.id, text)
    }

    companion object {
        private const val TAG = "VoiceText"

        /** A voice that yielded no words. Cached like any other answer,
         *  so the same note is not decoded again. */
        const val EMPTY = "(в записи нет слов)"

        /** Где на компьютере включается распознавание речи. */
        private const val WHERE = "«Настройки → Компьютеры → компьютер → Распознавание речи»"

        /**
         * One lock in the companion object, shared by every instance, so hear and tap-started
         * decodes run strictly one at a time.
         */
        private val one = Mutex()

        /** Тексты о том, кто и как расшифровывает голосовые. */
        val WORDS: SttWords = SttWords(
            "Расшифровку делает ваш компьютер с ZenmeRex. Поставьте на нём распознавание речи: $WHERE.",
            ::wordsLabel,
        )

        /**
         * Копирует голосовое в [out] как WAV: из видео берётся звук, IMA ADPCM раскодируется
         * в PCM, остальное копируется как есть.
         */
        fun pcmCopy(source: File, out: File): File {
            if (!isWav(source)) {
                // If no speech track is found, the file falls through to the plain copy below.
                val pcm = videoSpeech(source)
                if (pcm != null) {
                    out.writeBytes(PlayFiles.pcmWav(ImaAdpcm.Pcm(pcm, 16000)))
                    return out
                }
            }
            val bytes = source.readBytes()
            // Files over 12 MiB are copied unchanged, without trying to decode them.
            val pcm = if (bytes.size <= 12L * 1024 * 1024) ImaAdpcm.decodeWav(bytes) else null
            out.writeBytes(if (pcm != null) PlayFiles.pcmWav(pcm) else bytes)
            return out
        }

        /** Подсказка о состоянии распознавания на компьютере [machine]; пустая строка — всё готово. */
        private fun wordsLabel(status: MachineStt.Status, machine: String): String {
            return when (status.state) {
                MachineStt.State.Ready -> ""
                MachineStt.State.Off -> "На компьютере «$machine» выключено распознавание речи. Включите его — компьютер один раз скачает модель."
                MachineStt.State.Downloading -> "Компьютер «$machine» скачивает модель распознавания" +
                    (if (status.total > 0) ": ${(status.done * 100 / status.total)} %" else "") +
                    ". Нажмите ещё раз через пару минут."
                MachineStt.State.Failed -> "Компьютер «$machine» не смог скачать модель распознавания" +
                    (status.error?.let { ": ${it.take(160)}" } ?: "") +
                    "."
                MachineStt.State.Unsupported -> "Компьютер «$machine» не распознаёт речь. Распознавание есть в ZenmeRex на компьютере с Windows: $WHERE."
                MachineStt.State.OldNode -> "Обновите ZenmeRex на компьютере «$machine» — тогда он сможет расшифровывать голосовые."
                MachineStt.State.Offline -> "Компьютер «$machine» не в сети. Включите его и нажмите ещё раз."
            }
        }

        /** Файл начинается с «RIFF»; если прочитать не удалось — нет. */
        private fun isWav(f: File): Boolean =
            runCatching {
                java.io.FileInputStream(f).use { ins ->
                    val head = ByteArray(4)
                    // A short read of fewer than 4 bytes counts as not WAV.
                    ins.read(head) == 4 && head.decodeToString() == "RIFF"
                }
            }.getOrDefault(false)
    }

}
