/*
 * Suspending function that stops run rid, fixed at construction, in whichever session sid the
 * caller passes.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

private class StopRunAction(private val rid: String) : suspend (HappierClient, String) -> Unit {
    override suspend fun invoke(client: HappierClient, sid: String) {
        client.stopRun(sid, rid)
    }
}
