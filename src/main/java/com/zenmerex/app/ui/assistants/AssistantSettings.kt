package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatController
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.PageBar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The assistant's settings: the overview ([AssistantOverview]) and the page it opens, one
 * [AssistantPage] at a time; Back goes to the page's parent, then to the overview. [startPage]
 * opens a page at once. [onRestart] restarts the assistant's session (also offered to the pages
 * through [LocalAssistantRestart]); without it the session is restarted here and the outcome told.
 */
@Composable
fun AssistantSettings(
    client: HappierClient,
    a: Assistants.Assistant,
    prefs: AppPrefs,
    controller: ChatController?,
    onDismiss: () -> Unit,
    startPage: AssistantPage? = null,
    onRestart: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val machines by client.machines.collectAsState()
    val sessions by client.sessions.collectAsState()
    val online = machines[a.session.machineId]?.active == true
    val state = remember(a.session.id) {
        AssistantSettingsState(client, a).also { s ->
            s.memory = AssistantMemoryControls(scope)
            s.draft = CharacterDraft(client, scope) { s.characterRound++ }
        }
    }
    // The character window and tile read the assistant's instructions; a save or «Повторить» reads them again.
    LaunchedEffect(a.session.id, state.characterRound, online) {
        val machine = a.session.machineId
        val path = a.session.path
        if (online && machine != null && path != null) state.characterFile = try {
            Result.success(client.fsRead(machine, RemotePath.join(path, "CLAUDE.md")).decodeToString())
        } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e) }
    }
    val said = remember(a.session.id) { mutableStateOf("") }
    val restart = onRestart ?: {
        if (!state.restarting) {
            state.restarting = true
            scope.launch { restartAssistantSession(state, client, sessions[a.session.id] ?: a.session, said) }
        }
    }
    var page by remember(a.session.id) { mutableStateOf(startPage?.takeIf { it != AssistantPage.Main }) }
    val rights = remember(a.session.id) { RightsNavigation() }
    val back: () -> Unit = { page = page?.parent }
    var avatarOpen by remember { mutableStateOf(false) }
    if (avatarOpen) AvatarSaveSheet(client, a.name, a.avatar, Assistants.avatarKey(a.session)) { avatarOpen = false }
    CompositionLocalProvider(LocalAssistantRestart provides restart) {
        when (val shown = page) {
            // Pages that are sheets of their own.
            AssistantPage.Model -> AssistantEngineSheet(client, a, onDismiss = back)
            AssistantPage.Expert -> AssistantContextSheet(client, a, onDismiss = back)
            AssistantPage.Groups -> TeamContextsSheet(client, a, onDismiss = back)
            // The rights page scrolls on its own, under its own bar.
            AssistantPage.Rights -> AdaptiveSheet(onDismiss = back) {
                AssistantRightsPage(
                    client, a, online, rights,
                    onBack = { if (!rights.back()) back() }, onModel = { page = AssistantPage.Model },
                )
            }
            AssistantPage.Schedules -> Box(Modifier.fillMaxSize()) {
                AssistantSchedulePanel(client, sessions[a.session.id] ?: a.session, open = true, onClose = back)
            }
            else -> AdaptiveSheet(onDismiss = { if (shown == null) onDismiss() else back() }) {
                if (shown != null) PageBar(shown.title, back)
                Box(Modifier.weight(1f, fill = false)) {
                    Column(
                        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        when (shown) {
                            AssistantPage.Memory -> AssistantMemoryPage(
                                client, a, sessions[a.session.id] ?: a.session, state.memory, held = false,
                                inline = true, onSleep = { page = AssistantPage.Sleep }, onDismiss = back,
                            )
                            AssistantPage.Sleep -> AssistantSleepGroups(client, a, online)
                            else -> {
                                if (said.value.isNotEmpty()) Notice(said.value)
                                AssistantOverview(
                                    client, a, prefs, controller, state, online,
                                    onPage = { next -> page = next.takeIf { it != AssistantPage.Main } },
                                    onAvatar = { avatarOpen = true },
                                    onRestart = restart,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
