package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState

/**
 * The lambda reads trail and card when invoked, not when created.
 */
internal fun tableSheetBackAction(
    trail: MutableState<List<String>>,
    card: MutableState<String?>,
): () -> Unit = { back(trail, card) }

/** One step back in the table sheet: the last card of the trail opens again, or the card closes when the trail is empty. */
internal fun back(trail: MutableState<List<String>>, card: MutableState<String?>) {
    val t = trail.value
    card.value = t.lastOrNull()
    trail.value = t.dropLast(1)
}
