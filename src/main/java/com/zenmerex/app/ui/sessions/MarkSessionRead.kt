package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Sets the read state of [info] to true and puts any failure's text into [error]. */
private suspend fun markSessionRead(
    client: HappierClient,
    info: SessionInfo,
    error: MutableState<String?>,
) {
    // Failures are not rethrown, and success leaves any earlier error text in place.
    runCatching { client.setReadState(info.id, true) }.onFailure { error.value = ErrorText.of(it) }
}
