/*
 * Runs the injected onSave with a prebuilt draft and maps the outcome onto UI states. Success
 * closes the editor and sets a confirmation message, failure stores an error message, and
 * busyState is cleared in both cases.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.AssistantContext
import com.zenmerex.app.core.net.ErrorText

import kotlinx.coroutines.CoroutineScope

/**
 * Сохраняет черновик строки через [onSave]; при успехе закрывает редактор и
 * показывает «Сохранено», при ошибке — текст ошибки.
 */
internal class CompactRowSaveAction(
    private val onSave: suspend (AssistantContext.Draft) -> Unit,
    private val next: AssistantContext.Draft,
    private val openState: MutableState<Boolean>,
    private val saidState: MutableState<String?>,
    private val failedState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Any exception from onSave is caught here. Only one of saidState or failedState is set,
        // and the other is left unchanged.
        runCatching { onSave(next) }
            .onSuccess {
                openState.value = false
                saidState.value = "Сохранено"
            }
            .onFailure { failedState.value = ErrorText.of(it, "Не сохранилось") }
        // Placed after both branches, so busyState returns to false whether saving succeeded or
        // failed.
        busyState.value = false
    }
}
