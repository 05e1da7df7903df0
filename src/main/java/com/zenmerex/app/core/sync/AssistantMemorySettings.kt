/*
 * Keeps an assistant's memory mode and a chat's restart state in step with its computer, through a
 * HappierClient. Memory changes go through a Transport: the mode is saved in account settings,
 * then ensureEnabled reads the computer's memory status, enables memory if needed and checks the
 * result. Restarting is gated by restartBlocker, which gives the first reason a session cannot
 * restart yet. clearQueue empties the pending queue, and restart re-reads the session before
 * restarting it.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.Assistants.Assistant
import com.zenmerex.app.core.assistants.Assistants.MemoryMode
import com.zenmerex.app.core.assistants.Assistants.MemoryState
import com.zenmerex.app.core.model.PendingDelivery
import com.zenmerex.app.core.model.SessionInfo

object AssistantMemorySettings {
    /**
     * Thrown whenever a status reports assistantScopesSupported as false; setMode hands such
     * messages back as its result.
     */
    const val OLD_NODE =
        "На этом компьютере старая версия ZenmeRex: она не умеет ограничивать память ассистента его чатами. Обновите ZenmeRex на компьютере (кнопка «Обновить» в настройках) и повторите."

    interface Transport {
        suspend fun saveMode(key: String, mode: MemoryMode)

        suspend fun status(machineId: String): MemoryState

        suspend fun enable(machineId: String): MemoryState
    }

    /**
     * Binds each Transport call to the client; saveMode edits account settings through a transform
     * applied with withMemoryMode.
     */
    private fun transport(client: HappierClient): Transport = object : Transport {
        override suspend fun saveMode(key: String, mode: MemoryMode) {
            client.updateAccountSettings { Assistants.withMemoryMode(it, key, mode) }
        }

        override suspend fun status(machineId: String) = client.memoryStatus(machineId)

        override suspend fun enable(machineId: String) = client.enableMemory(machineId)
    }

    suspend fun prepare(
        transport: Transport,
        machineId: String,
        key: String,
        mode: MemoryMode,
    ) {
        // Support is checked before saving, so an unsupported computer throws and the mode is left
        // unsaved.
        val supported = transport.status(machineId)
        if (!supported.assistantScopesSupported) throw IllegalStateException(OLD_NODE)
        transport.saveMode(key, mode)
        // Off is only saved; every other mode also needs memory enabled.
        if (mode != MemoryMode.Off) ensureEnabled(transport, machineId)
    }

    suspend fun prepare(client: HappierClient, machineId: String, slug: String, mode: MemoryMode) {
        prepare(transport(client), machineId, Assistants.avatarKey(machineId, slug), mode)
    }

    suspend fun ensureEnabled(transport: Transport, machineId: String): MemoryState {
        val current = transport.status(machineId)
        if (!current.assistantScopesSupported) throw IllegalStateException(OLD_NODE)
        // Memory counts as ready only when it is enabled in "deep" mode.
        val ready = if (current.enabled && current.mode == "deep") current else transport.enable(machineId)
        // The state returned by enable is checked again and must itself be supported, enabled and
        // deep, or this throws.
        if (!ready.assistantScopesSupported) throw IllegalStateException(OLD_NODE)
        if (!ready.enabled || ready.mode != "deep") throw IllegalStateException("Компьютер не включил память по переписке")
        return ready
    }

    suspend fun ensureEnabled(client: HappierClient, machineId: String): MemoryState =
        ensureEnabled(transport(client), machineId)

    /**
     * Saves the memory mode and prepares memory on the assistant's computer.
     * Returns a message describing why memory could not be prepared, or null.
     */
    suspend fun setMode(client: HappierClient, assistant: Assistant, mode: MemoryMode): String? {
        // A missing machine or folder key throws out of setMode instead of becoming a returned
        // message.
        val machineId = assistant.session.machineId ?: throw IllegalStateException("Неизвестен компьютер ассистента")
        val key = Assistants.avatarKey(assistant.session) ?: throw IllegalStateException("Неизвестна папка ассистента")
        val transport = transport(client)
        // The mode is saved before memory is enabled on the computer.
        transport.saveMode(key, mode)
        if (mode == MemoryMode.Off) return null
        // A machine absent from the cached map counts as offline, and this branch returns after
        // the mode is already saved.
        val online = client.machines.value[machineId]?.active == true
        if (!online) return "компьютер не в сети"
        return try {
            ensureEnabled(transport, machineId)
            null
        } catch (error: Throwable) {
            // Any failure from ensureEnabled becomes its message, or the fallback text when it has
            // none.
            error.message ?: "Не удалось подготовить память"
        }
    }

    fun canRestart(session: SessionInfo): Boolean = restartBlocker(session) == null

    fun restartBlocker(session: SessionInfo): String? {
        // Checks run in order and the first match wins: working, then awaiting permission, then
        // queued messages.
        if (session.isWorking) return "ассистент сейчас отвечает — дождитесь конца ответа"
        if (session.awaitsAnswer) return "ассистент ждёт вашего разрешения в чате"
        val waiting = waiting(session)
        if (waiting > 0) {
            // With waiting 1 the singular wording is used; with 3 the plural wording shows the
            // count.
            return "в очереди ${if (waiting == 1) "есть сообщение" else "есть сообщения ($waiting)"} — оно ещё не дошло до ассистента"
        }
        return null
    }

    fun waiting(session: SessionInfo): Int =
        (session.pendingCount - session.pendingBlockedCount).coerceAtLeast(0)

    suspend fun clearQueue(client: HappierClient, sessionId: String) {
        // Refreshing first makes the list read below reflect the server.
        client.refreshPending(sessionId)
        var failure: Throwable? = null
        client.pending(sessionId).value.forEach { item ->
            // Items that may already have reached the agent are dismissed, the rest are deleted.
            val outcome = runCatching {
                if (PendingDelivery.mayHaveReachedAgent(item)) {
                    client.dismissPendingDelivery(sessionId, item.localId)
                } else {
                    client.deletePending(sessionId, item.localId)
                }
            }
            // Only the first failure is kept, and the loop still tries every item.
            if (failure == null) outcome.onFailure { failure = it }
        }
        // The session is refreshed even after a failure, and the first failure is rethrown
        // afterwards.
        client.refreshSession(sessionId)
        failure?.let { throw it }
    }

    suspend fun restart(client: HappierClient, sessionId: String) {
        // The check uses the freshly loaded session, not a cached one; a null result means the
        // chat was not found.
        val current = client.refreshSession(sessionId) ?: throw IllegalStateException("Чат не найден")
        if (!canRestart(current)) throw IllegalStateException("Ассистент ещё работает или ждёт сообщения — перезапустите после завершения")
        client.restartSession(sessionId)
    }
}
