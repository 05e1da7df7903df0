/*
 * Holds Compose-observable settings-screen state for one assistant. `busy` reads both lateinit
 * fields, so `memory` and `draft` must be assigned before it is read; `isDraftReady` checks only
 * `draft`.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.sync.HappierClient

class AssistantSettingsState(
    val client: HappierClient,
    val a: Assistants.Assistant,
) {
    lateinit var memory: AssistantMemoryControls
    lateinit var draft: CharacterDraft

    var restarting by mutableStateOf(false)
    var askCharacter by mutableStateOf(false)
    var characterFile by mutableStateOf<Result<String>?>(null)
    var characterRound by mutableIntStateOf(0)
    var facts by mutableStateOf<Int?>(null)
    var schedules by mutableStateOf<Int?>(null)

    // `true`, когда `draft` проинициализирован.
    internal val isDraftReady: Boolean get() = ::draft.isInitialized
    val busy: Boolean get() = memory.busy || restarting || draft.busy
    /**
     * Null while `characterFile` is unset or failed; otherwise its text is passed through
     * `Assistants.characterOf`.
     */
    val character: String? get() = characterFile?.getOrNull()?.let { text -> Assistants.characterOf(text) }
}
