package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getStr

/** Resolves a thread's context (codex id, agent, machine home) off the session/machine flows. */
internal class GeneratedImageUpdatesCombiner(
    private val sessionId: String,
) : suspend (Map<String, SessionInfo>, Map<String, MachineInfo>) -> List<Any?>? {
    override suspend fun invoke(
        sessions: Map<String, SessionInfo>,
        machines: Map<String, MachineInfo>,
    ): List<Any?>? {
        // No session under this id means no context, so nothing downstream runs for it.
        val session = sessions[sessionId] ?: return null
        val codex = session.metadata.get("codexSessionId").getStr()
        // Home from the machine record when known.
        val home = machines[session.machineId]?.homeDir
        // Only the first four values form the context the collector compares; seq and isWorking
        // just make each update a distinct emission.
        return listOf(session.machineId, codex, session.agent, home, session.seq, session.isWorking)
    }
}
