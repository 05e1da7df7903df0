/*
 * For each emitted list of terms, a long snackbar offers to add them to the speech recognition
 * vocabulary. If the user accepts, the terms are added and a second snackbar confirms it.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.zenmerex.app.core.voice.SttHints
import kotlinx.coroutines.flow.FlowCollector

/** Предложение пополнить словарь распознавания; после добавления — снэкбар с подтверждением. */
private class VocabularyOfferCollector(
    private val snackbar: SnackbarHostState,
    private val controller: ChatController,
) : FlowCollector<List<String>> {

    override suspend fun emit(terms: List<String>) {
        val result = snackbar.showSnackbar(
            message = SttHints.offerText(terms),
            actionLabel = "Добавить",
            duration = SnackbarDuration.Long,
        )
        if (result == SnackbarResult.ActionPerformed) {
            controller.addToVocabulary(terms)
            // With a one-element list such as ["x"], the confirmation names the term as «x». Any
            // other size gets a generic message. This snackbar uses the default duration and has
            // no action.
            snackbar.showSnackbar(
                message = if (terms.size == 1) "«${terms[0]}» теперь в словаре" else "Слова добавлены в словарь",
            )
        }
    }
}
