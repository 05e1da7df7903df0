/*
 * Creates an assistant through the client from the form states, reporting the client's progress
 * text into statusState. On success it marks the assistant created, clears the saved draft and
 * passes the new session id and a first message to onCreated; an exception instead becomes error
 * text in errorState.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.AssistantDraft
import com.zenmerex.app.core.assistants.AssistantEngine
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.PersonaDraft
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/**
 * Build it on the other end, then open the one conversation it opens with. The draft is dropped
 * only on a confirmed launch: on a failure the form stays put with its error.
 */
internal suspend fun runAssistantCreate(
    engine: AssistantEngine.Choice?,
    client: HappierClient,
    mid: String,
    prefs: AppPrefs,
    onCreated: (sessionId: String, seed: String) -> Unit,
    nameState: MutableState<String>,
    aboutState: MutableState<PersonaDraft.Field>,
    avatarState: MutableState<String>,
    memoryModeState: MutableState<Assistants.MemoryMode>,
    statusState: MutableState<String?>,
    createdState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        try {
            // With no engine chosen it returns at once, and the finally block still clears busy
            // and status.
            val choice = engine ?: return
            val sessionId = client.createAssistant(
                mid,
                nameState.value.trim(), aboutState.value.text,
                choice.agentId, avatarState.value, choice.modelId, choice.provider?.key,
                memoryModeState.value,
            ) { statusState.value = it }
            // These steps run only after createAssistant returns, so a failed launch leaves the
            // draft and the form as they were.
            createdState.value = true
            AssistantDraft.clear(prefs)
            onCreated(sessionId, Assistants.firstMessage(nameState.value.trim()))
        } catch (e: Exception) {
            errorState.value = ErrorText.of(e, "ошибка")
        }
    } finally {
        busyState.value = false
        statusState.value = null
    }
}
