package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.voice.MachineTts

suspend fun selectVoiceCard(
    controller: ChatController,
    picked: String,
    cards: MachineTts.Cards,
    status: MutableState<MachineTts.Status?>,
    cardsState: MutableState<MachineTts.Cards?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    reload: MutableIntState,
) {
    runCatching { controller.setVoiceCard(picked) }
        .onSuccess {
            status.value = it
            // Marks the picked card as selected in the shown list, without waiting for a fresh
            // fetch.
            cardsState.value = cards.copy(choice = picked)
        }
        .onFailure { error.value = ErrorText.of(it, "Не удалось выбрать видеокарту") }
    // Runs after success and failure alike, so busy always clears and reload is always bumped.
    busy.value = false
    reload.intValue = reload.intValue + 1
}

/**
 * Runs the voice on the card [picked] and hands [done] the status after it, whether a spinner stays, and what went
 * wrong; a failed pick gives no status, so the voice is read again.
 */
internal suspend fun cardsBusy(
    controller: ChatController,
    picked: String,
    cards: MachineTts.Cards,
    done: (MachineTts.Status?, Boolean, String?) -> Unit,
) {
    runCatching { controller.setVoiceCard(picked) }
        .onSuccess { done(it, false, null) }
        .onFailure { done(null, false, ErrorText.of(it, "Не удалось выбрать видеокарту")) }
}
