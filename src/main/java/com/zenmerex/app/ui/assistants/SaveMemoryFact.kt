package com.zenmerex.app.ui.assistants

/** Сохранить правку/новую запись. */
internal suspend fun saveMemoryFact(scope: androidx.compose.foundation.layout.ColumnScope, client: com.zenmerex.app.core.sync.HappierClient, machineId: String?, fact: com.zenmerex.app.core.assistants.AssistantMemory.Fact?, open: androidx.compose.runtime.MutableState<com.zenmerex.app.core.assistants.AssistantMemory.Fact?>, round: androidx.compose.runtime.MutableIntState, text: String): String? =
            runCatching { com.zenmerex.app.core.assistants.AssistantMemory.save(client, machineId!!, fact!!, text) }.fold({ _ ->
                open.value = null; round.intValue++
                null
            }, { e ->
                if (e is com.zenmerex.app.core.sync.HappierClient.FileChangedException)
                    "Ассистент изменил эту запись, пока вы её правили. Откройте её заново."
                else com.zenmerex.app.core.net.ErrorText.of(e, "Не сохранилось")
            })
