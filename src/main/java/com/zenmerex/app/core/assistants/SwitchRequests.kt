package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.assistants.AssistantEngine.Progress
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Запросы на смену движка, которые сессия ещё не подтвердила.
 */
object SwitchRequests {
    internal val asked = MutableStateFlow<Map<String, Request>>(emptyMap())

    data class Request(
        val at: Long,
        /** Текст отказа, если смена не удалась. */
        val refused: String? = null,
        /** Примечание из ответа на запрос смены. */
        val note: String? = null,
    )

    /**
     * Все запросы разом, по идентификатору сессии.
     */
    val requests: StateFlow<Map<String, Request>> = asked

    fun note(sessionId: String, request: Request) {
        asked.update { it + (sessionId to request) }
    }

    fun forget(sessionId: String) {
        asked.update { it - sessionId }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Отправляет запрос на смену движка. Если задан [then], следит за ходом
     * смены, опрашивая сессию каждые 5 секунд, и сообщает итог.
     */
    fun start(
        client: HappierClient,
        machineId: String,
        sessionId: String,
        choice: AssistantEngine.Choice,
        at: Long = System.currentTimeMillis(),
        then: (suspend (Progress) -> Unit)? = null,
    ) {
        // Запрос отмечаем сразу, не дожидаясь ответа сервера.
        note(sessionId, Request(at))
        scope.launch {
            val (verdict, note) = client.switchAssistantEngine(machineId, sessionId, choice)
            // A refusal or a note replaces the bare request stored before the call. With neither,
            // the bare request stays.
            when {
                verdict is ContextRefresh.Answer.Failed ->
                    note(sessionId, Request(at, refused = verdict.text))
                note != null -> note(sessionId, Request(at, note = note))
            }
            if (then == null) return@launch

            // Следим не дольше 42 минут от запроса; пропавшая сессия прекращает слежение.
            val until = at + 42 * 60 * 1000L
            while (true) {
                // If the session disappears, watching stops without calling then.
                val s = client.sessions.value[sessionId] ?: return@launch
                val asked = requests.value[sessionId]
                val hop = ContextRefresh.log(s).firstOrNull { it.reason == "switch" }
                val progress = AssistantEngine.progress(asked, hop, s, System.currentTimeMillis())
                // None counts as still in progress, so watching continues.
                val stillGoing = progress == Progress.Working || progress == Progress.None
                // Progress is computed before the deadline check, so a result reached at the
                // deadline is still reported.
                if (!stillGoing || System.currentTimeMillis() > until) {
                    // Если время вышло, а смена ещё идёт, сообщаем None.
                    then(if (stillGoing) Progress.None else progress)
                    return@launch
                }
                delay(5_000)
            }
        }
    }
}
