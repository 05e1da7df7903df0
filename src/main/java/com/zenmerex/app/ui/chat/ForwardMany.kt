package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.outbox.SendErrors
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Переслать одно сообщение в несколько чатов сразу.
 *
 * Все чаты уходят одновременно и независимо: отказ одного чата не рушит остальные.
 * Снимок содержимого снимается один раз, до первой отправки, и общий для всех чатов.
 */
class ForwardMany(
    private val scope: CoroutineScope,
    // Снимок пересылаемого (null — пересылать нечего).
    private val prepare: () -> ForwardRef?,
    // Пересылка в один чат.
    private val send: suspend (String, ForwardRef, String, ForwardOptions) -> ForwardOutcome,
    // Пересылка закончена (все чаты ответили).
    private val onFinished: (Result) -> Unit,
) {
    /** Состояние пересылки в один чат. */
    sealed interface State {
        /** Отправляется. */
        data object Sending : State
        /** Отправка завершена — [outcome] (ошибка, если [ForwardOutcome.ok] ложен). */
        class Done(val outcome: ForwardOutcome) : State
    }

    private val _states = MutableStateFlow<Map<String, State>>(emptyMap())

    /** Состояние каждого чата. Ключ есть только у тех, куда пересылка уходит или ушла. */
    val states: StateFlow<Map<String, State>> = _states

    /** Идёт ли уже пересылка хотя бы в один чат. */
    val running: Boolean get() = _states.value.values.any { it is State.Sending }

    /** Итог пересылки: исход по каждому чату и заголовки чатов. */
    class Result(
        val outcomes: List<Pair<String, ForwardOutcome>>,
        private val titles: Map<String, String>,
    ) {
        /** Чаты, в которые не ушло. */
        val failed: List<String> get() = outcomes.filter { !it.second.ok }.map { it.first }

        /** Из них — те, у чьих исходов стоит [ForwardOutcome.again]. */
        val again: List<String> get() = outcomes.filter { !it.second.ok && it.second.again }.map { it.first }

        /**
         * Итог одним исходом: при одном чате — его исход, иначе сводка по всем чатам.
         */
        fun summary(): ForwardOutcome {
            // With one chat its outcome is returned as is, including its own text and again flag.
            val single = outcomes.singleOrNull()
            if (single != null) return single.second
            val failedChats = failed
            // Чаты, куда переслано, но без части файлов.
            val noMediaChats = outcomes
                .filter { it.second.ok && it.second.partial }
                .map { it.first }
            val noMediaNote = if (noMediaChats.isEmpty()) {
                ""
            } else {
                ". Без части файлов: ${describeChats(noMediaChats)}"
            }
            if (failedChats.isEmpty()) {
                return ForwardOutcome(
                    ok = true,
                    text = "Переслано в ${outcomes.size} ${chatsWord(outcomes.size)}$noMediaNote",
                    partial = noMediaChats.isNotEmpty(),
                )
            }
            // For example, 5 chats with 2 failed give "Переслано в 3 из 5"; 0 succeeded gives "Не
            // переслано".
            val okCount = outcomes.size - failedChats.size
            val prefix = if (okCount == 0) "Не переслано" else "Переслано в $okCount из ${outcomes.size}"
            return ForwardOutcome(
                ok = false,
                text = "$prefix. Не ушло: ${describeChats(failedChats)}$noMediaNote",
                again = again.isNotEmpty(),
            )
        }

        /** Заголовки чатов в кавычках через запятую; чат без заголовка — «чат». */
        private fun describeChats(chats: List<String>): String = chats
            .joinToString { "«${titles[it] ?: "чат"}»" }
    }

    /**
     * Переслать снимок из [prepare] в каждый чат из [targets] — «id → заголовок».
     * Возвращает задачу пересылки, а не её итог: итог дойдёт в [onFinished].
     * Возвращает null, если чатов нет, снимок не поднялся или пересылка уже идёт (см. [running]).
     */
    fun start(
        targets: Map<String, String>,
        comment: String,
        options: ForwardOptions,
    ): Job? {
        // Checked before prepare, so prepare is not called when nothing would be sent.
        if (targets.isEmpty() || running) return null
        // A null snapshot returns before any state changes, so no chat is left showing Sending.
        val ref = prepare() ?: return null

        // Статусы идут в том же порядке, в каком перечислены чаты.
        val ids = targets.keys.toList()
        // Merged into the existing map, so chats from an earlier forward keep their states and a
        // repeated id is reset to Sending.
        _states.update { it + ids.associateWith { State.Sending } }

        // UNDISPATCHED: пересылка начинается сразу, до первой точки приостановки.
        return scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                // Все чаты параллельно; отказ одного не отменяет остальные — [one] гасит исключения.
                val outcomes = ids
                    .map { id ->
                        async(start = CoroutineStart.UNDISPATCHED) {
                            val outcome = one(id, ref, comment, options)
                            // Each chat switches to Done as soon as its own send returns, without
                            // waiting for the others.
                            _states.update { it + (id to State.Done(outcome)) }
                            id to outcome
                        }
                    }
                    .awaitAll()
                // Runs only after every chat has answered; awaitAll keeps list order, so outcomes
                // follow the order of the targets keys.
                onFinished(Result(outcomes, targets))
            } catch (e: CancellationException) {
                // Отменённая пересылка: чаты без ответа считаются неудачными.
                val cancelled = ForwardOutcome(false, "Не переслано", again = false)
                val outcomes = ids.map { id ->
                    id to ((_states.value[id] as? State.Done)?.outcome ?: cancelled)
                }
                _states.update { it + outcomes.map { (id, o) -> id to State.Done(o) } }
                onFinished(Result(outcomes, targets))
                throw e
            }
        }
    }

    /**
     * Пересылка в один чат; исключения превращаются в неудачный исход.
     */
    private suspend fun one(
        chatId: String,
        ref: ForwardRef,
        comment: String,
        options: ForwardOptions,
    ): ForwardOutcome = try {
        send(chatId, ref, comment, options)
    } catch (e: CancellationException) {
        // Если отменена сама корутина — отмена идёт дальше; иначе это неудача чата.
        coroutineContext.ensureActive()
        ForwardOutcome(false, "Не переслано", again = false)
    } catch (e: Exception) {
        // again is left at its default, which is true because ok is false.
        ForwardOutcome(false, "Не переслано: ${SendErrors.describe(e)}")
    }
}
