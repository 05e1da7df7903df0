/*
 * A suspend block with a CoroutineScope receiver that asks HappierClient to archive one session,
 * passing only its id and dropping the call's Result.
 */
package com.zenmerex.app.ui.folders

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

// Archives the session; failures are ignored.
internal class ArchiveSessionTask(
    private val client: HappierClient,
    private val info: SessionInfo,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { client.archive(info.id) }
    }
}
