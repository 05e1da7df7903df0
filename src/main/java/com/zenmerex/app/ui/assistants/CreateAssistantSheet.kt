package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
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
import com.zenmerex.app.core.assistants.AssistantDraft
import com.zenmerex.app.core.assistants.AssistantEngine
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.PersonaDraft
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.PillButton
import kotlinx.coroutines.launch

/**
 * A new assistant: its computer, the agent that runs it (those signed in there), its name, what it
 * is about and its memory. The form is kept as the [AssistantDraft] until the assistant is made;
 * [onCreated] gets its chat and the first message.
 */
@Composable
fun CreateAssistantSheet(
    client: HappierClient,
    prefs: AppPrefs,
    onDismiss: () -> Unit,
    onCreated: (sessionId: String, seed: String) -> Unit,
) {
    val draft = remember { AssistantDraft.load(prefs) }
    val machines by client.machines.collectAsState()
    val online = machines.values.filter { it.active && !it.revoked }
    var machine by remember { mutableStateOf(draft.machine?.takeIf { id -> online.any { it.id == id } } ?: online.firstOrNull()?.id) }
    val name = remember { mutableStateOf(draft.name) }
    val about = remember { mutableStateOf(PersonaDraft.Field(draft.about, draft.own)) }
    val avatar = remember { mutableStateOf(draft.avatar ?: "") }
    val memoryMode = remember { mutableStateOf(draft.memoryMode) }
    val status = remember { mutableStateOf<String?>(null) }
    val created = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    var agents by remember { mutableStateOf<List<AgentKind>?>(null) }
    var engine by remember { mutableStateOf<AssistantEngine.Choice?>(null) }
    val scope = rememberCoroutineScope()

    // The agents signed in on the chosen computer; the draft's one stays chosen when it is among them.
    LaunchedEffect(machine) {
        agents = null
        val mid = machine ?: return@LaunchedEffect
        val usable = runCatching { AssistantEngine.usable(AgentTools.detect(client, mid)) }.getOrDefault(emptyList())
        agents = usable
        engine = AssistantEngine.choiceFor(usable, usable.firstOrNull { it.id == draft.agent }?.let { AssistantEngine.Choice(it.id, draft.model) })
            ?: usable.firstOrNull()?.let { AssistantEngine.Choice(it.id, null) }
    }
    fun keep() {
        if (!created.value) AssistantDraft.save(prefs, draft.copy(
            name = name.value, about = about.value.text, own = about.value.own, machine = machine,
            avatar = avatar.value.ifBlank { null }, memoryMode = memoryMode.value, agent = engine?.agentId, model = engine?.modelId,
        ))
    }

    AdaptiveSheet(onDismiss = { keep(); onDismiss() }, busy = busy.value) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText("Новый ассистент", style = MaterialTheme.typography.titleLarge)
            if (online.isEmpty()) {
                AppText("Ассистент живёт на вашем компьютере — подключите компьютер, и он появится здесь.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                return@Column
            }
            online.forEach { m ->
                ChoiceRow(title = m.host, selected = m.id == machine, radio = true, onClick = { machine = m.id })
            }
            when (val list = agents) {
                null -> AppText("Смотрю, какие агенты есть на компьютере…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                else -> if (list.isEmpty()) {
                    AppText("На этом компьютере нет агента, который вошёл в аккаунт.", color = MaterialTheme.colorScheme.error)
                } else list.forEach { a ->
                    ChoiceRow(title = a.title, selected = engine?.agentId == a.id, onClick = { engine = AssistantEngine.Choice(a.id, null) })
                }
            }
            AppTextField(value = name.value, onValueChange = { name.value = it }, singleLine = true,
                label = { AppText("Имя") }, modifier = Modifier.fillMaxWidth())
            AppTextField(value = about.value.text, onValueChange = { about.value = about.value.copy(text = it) },
                label = { AppText("О чём он") }, minLines = 2, modifier = Modifier.fillMaxWidth())
            AppText("Память", style = MaterialTheme.typography.titleSmall)
            Assistants.MemoryMode.entries.forEach { m ->
                ChoiceRow(title = m.title, subtitle = m.subtitle, selected = memoryMode.value == m, radio = true, onClick = { memoryMode.value = m })
            }
            status.value?.let { AppText(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            error.value?.let { AppText(it, color = MaterialTheme.colorScheme.error) }
            PillButton(
                label = if (busy.value) "Создаю…" else "Создать",
                enabled = !busy.value && engine != null && machine != null && name.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    val mid = machine ?: return@PillButton
                    busy.value = true
                    error.value = null
                    keep()
                    scope.launch {
                        runAssistantCreate(engine, client, mid, prefs, onCreated, name, about, avatar, memoryMode, status, created, error, busy)
                    }
                },
            )
        }
    }
}
