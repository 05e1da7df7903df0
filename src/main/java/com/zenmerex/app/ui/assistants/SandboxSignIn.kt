package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zenmerex.app.core.accounts.AccountService
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.assistants.AssistantSandbox
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.AssistantMemorySettings
import com.zenmerex.app.core.sync.HappierClient

/**
 * Записывает вход в подписку агента внутри клетки машины, затем, если сессию
 * можно перезапустить, перезапускает её; итог пишет в note.
 */
internal suspend fun sandboxSignIn(
    machineId: String,
    machines: State<Map<String, MachineInfo>>,
    client: HappierClient,
    agentId: String,
    session: SessionInfo,
    note: MutableState<String?>,
) {
    // A missing machine or host leaves the label as just "Клетка"; with host box1 it reads "Клетка
    // · box1".
    val host = machines.value[machineId]?.host
    // Ошибка входа не мешает перезапуску.
    runCatching {
        // The !! throws when agentId has no subscription; runCatching swallows that like any other
        // sign-in failure.
        client.accounts.adoptSignedIn(
            AccountService.subscriptionOf(agentId)!!,
            ConnectedAccounts.sandboxLoginProfileId(machineId),
            listOfNotNull("Клетка", host).joinToString(" · "),
            false,
        )
    }
    // При ошибке перезапуска считается, что перезапуска не было.
    val restarted = runCatching {
        if (AssistantMemorySettings.canRestart(session)) {
            AssistantMemorySettings.restart(client, session.id)
            true
        } else {
            false
        }
    }.getOrDefault(false)
    // Set whatever the sign-in outcome; only the restart result reaches the note.
    note.value = AssistantSandbox.afterSignIn(restarted)
}
