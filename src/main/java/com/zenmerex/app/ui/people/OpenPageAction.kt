/*
 * Binds open to the given page-stack state as a page-taking callback.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState

internal fun openPageAction(stackDelegate: MutableState<List<PeoplePage>>): (PeoplePage) -> Unit =
    { open(stackDelegate, it) }
