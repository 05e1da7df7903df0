package com.zenmerex.app.core.sync

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import kotlinx.serialization.json.JsonElement

/**
 * Stops the agents on one machine and answers with the number of chats the stop touched and,
 * when that machine had working sessions but could not be reached, its host with the reason.
 */
internal class StopAllAgentsAnswer(
    private val client: HappierClient,
    private val m: MachineInfo,
) {
    /**
     * The first value counts touched chats. The second is non-null only when this machine had
     * working sessions and the stop failed, so idle machines never report a problem.
     */
    suspend operator fun invoke(): Pair<Int, Pair<String, String>?> {
        // whether this machine has an unarchived session with a working agent
        val working = client._sessions.value.values
            .any { it.machineId == m.id && it.archivedAt == null && Assistants.isWork(it) }
        // An inactive machine is not asked at all and counts zero chats.
        if (!m.active) {
            return 0 to if (working) (m.host to "не на связи") else null
        }
        // MachineRetry.lacks picks the reason: true gives the update hint, false the no-answer
        // text.
        val r = try { client.holdAgents(m.id, "stop", null) }
        catch (e: Exception) { return 0 to if (working) (m.host to MachineRetry.lacks(e)
            .let { if (it) "нужно обновить ZenmeRex на этом компьютере" else "не ответил" }) else null }
        // A failure while reading the reply is handled like a failed call: zero chats and the same
        // reason.
        return try {
            val chats = r["chats"]?.getArr()
            // counts chats that still had a runner or had something cancelled
            val i = chats?.count { c ->
                c["runner"]?.getStr() != "none" || (c["cancelled"]?.getLong() ?: 0L) > 0L
            } ?: 0
            i to null
        } catch (e: Exception) { 0 to (if (working) (m.host to MachineRetry.lacks(e)
            .let { if (it) "нужно обновить ZenmeRex на этом компьютере" else "не ответил" }) else null) }
    }
}
