/*
 * Holds the Compose state of an assistant's memory controls and runs each mode change or save as a
 * coroutine on the given scope. setMode records the requested mode in pendingMode. On success it
 * sets changed, stores the returned text in indexError and bumps retry. save runs the caller's
 * block. Both clear failed before they start and put an error text there if the call throws. busy
 * stays true while either is in flight.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.AssistantMemorySettings
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Контролы памяти ассистента: смена режима и сохранение настроек. `indexError`
 * хранит причину, которую вернула смена режима.
 */
class AssistantMemoryControls(private val scope: CoroutineScope) {
    var pendingMode by mutableStateOf<Assistants.MemoryMode?>(null)
    var saving by mutableStateOf(false)
    var failed by mutableStateOf<String?>(null)
    var indexError by mutableStateOf<String?>(null)

    var state by mutableStateOf<Assistants.MemoryState?>(null)

    /** Ставится после успешной смены режима. */
    var changed by mutableStateOf(false)
    // Монотонный ключ перечита: растёт после каждой успешной смены режима.
    internal var retry by mutableIntStateOf(0)

    /**
     * For example, it is still true after a failed setMode until pendingMode is cleared at the end
     * of that coroutine.
     */
    val busy get() = pendingMode != null || saving

    fun setMode(
        client: HappierClient,
        a: Assistants.Assistant,
        next: Assistants.MemoryMode,
    ) {
        pendingMode = next
        failed = null
        scope.launch {
            runCatching { AssistantMemorySettings.setMode(client, a, next) }
                .onSuccess {
                    changed = true
                    indexError = it
                    retry = retry + 1
                }
                .onFailure { failed = ErrorText.of(it, "нет связи с сервером") }
            // Runs after success and after failure alike, so busy drops in both cases.
            pendingMode = null
        }
    }

    fun save(block: suspend () -> Unit) {
        // A call made while a save is still running is dropped, not queued.
        if (saving) return
        saving = true
        failed = null
        scope.launch {
            runCatching { block() }
                .onFailure { failed = ErrorText.of(it, "нет связи с сервером") }
            saving = false
        }
    }
}
