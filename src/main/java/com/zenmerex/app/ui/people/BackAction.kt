/*
 * Wraps back over the given page-stack state as a no-argument callback.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

internal fun backAction(stackDelegate: MutableState<List<PeoplePage>>): () -> Unit = { back(stackDelegate) }
