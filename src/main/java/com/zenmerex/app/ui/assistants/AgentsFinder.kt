/*
 * Wraps agent detection for one machine so that callers get null on any failure instead of an
 * exception.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope

/**
 * Ищет установленных агентов на машине [info]. Возвращает `null` при неудаче.
 */
internal class AgentsFinder(
    private val client: HappierClient,
    private val info: MachineInfo,
) {
    /**
     * runCatching catches whatever detect throws, so null means detection failed, while success
     * returns detect's map for info.id unchanged.
     */
    suspend operator fun invoke(scope: CoroutineScope): Map<String, AgentTools.Found>? =
        runCatching { AgentTools.detect(client, info.id, false) }.getOrNull()
}
