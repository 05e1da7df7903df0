/*
 * Fetches one page of native sessions and appends it to the loaded list, saving the returned
 * cursor for the next call.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun loadNativeSessionsPage(
    client: HappierClient,
    m: String,
    query: String,
    provider: MutableState<String?>,
    cursor: MutableState<String?>,
    items: MutableState<List<HappierClient.NativeSession>?>,
    error: MutableState<String?>,
) {
    // A blank query is sent as null; because runCatching also catches cancellation, the failure
    // handler rethrows it instead of reporting it as an error.
    val page = runCatching { client.nativeSessions(m, paneProvider(provider), query.ifBlank { null }, paneCursor(cursor)) }
    page.onSuccess { (list, next) ->
        setItems(items, (paneItems(items) ?: emptyList()) + list)
        setCursor(cursor, next)
    }.onFailure { if (it is CancellationException) throw it; setError(error, ErrorText.of(it)) }
}
