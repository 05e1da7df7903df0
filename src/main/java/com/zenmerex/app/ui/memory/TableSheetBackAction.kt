package com.zenmerex.app.ui.memory

import androidx.compose.runtime.MutableState

/**
 * The lambda reads trail and card when invoked, not when created.
 */
internal fun tableSheetBackAction(
    trail: MutableState<List<String>>,
    card: MutableState<String?>,
): () -> Unit = { back(trail, card) }
