package com.zenmerex.app.ui.people

import androidx.compose.runtime.State
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Marks the thread read once the current session has reached the collected seq
// and hasn't been viewed up to it yet. Marking read is best-effort, so failures
// are swallowed here.
private class ReadStateCollector(
    private val scope: CoroutineScope,
    private val currentSession: State<SessionInfo?>,
    private val client: HappierClient,
    private val sessionId: String,
) : FlowCollector<Long> {
    override suspend fun emit(maxOfV: Long) {
        val s = currentSession.value ?: return
        // Only a session whose seq equals the collected maximum is marked; any other value is
        // ignored.
        if (s.seq != maxOfV) return
        // A null lastViewedSessionSeq counts as -1, so a session at seq 0 still gets marked read.
        val viewed = s.lastViewedSessionSeq ?: -1L
        if (viewed >= s.seq) return
        runCatching { client.setReadState(sessionId, true) }
    }
}
