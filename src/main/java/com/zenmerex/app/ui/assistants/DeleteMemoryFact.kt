package com.zenmerex.app.ui.assistants

/** Удалить запись. */
internal suspend fun deleteMemoryFact(scope: androidx.compose.foundation.layout.ColumnScope, client: com.zenmerex.app.core.sync.HappierClient, machineId: String?, dir: String?, fact: com.zenmerex.app.core.assistants.AssistantMemory.Fact, engine: com.zenmerex.app.core.assistants.AssistantMemoryEngine.Engine, open: androidx.compose.runtime.MutableState<com.zenmerex.app.core.assistants.AssistantMemory.Fact?>, round: androidx.compose.runtime.MutableIntState): String? =
            runCatching { com.zenmerex.app.core.assistants.AssistantMemory.delete(client, machineId!!, dir!!, fact, engine.dir) }.fold({ open.value = null; round.intValue++; null },
                { e -> com.zenmerex.app.core.net.ErrorText.of(e, "Не удалось") })
