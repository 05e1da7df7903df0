package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.assistants.AssistantDraft
import com.zenmerex.app.core.assistants.AssistantEngine
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.PersonaDraft
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.RowDivider
import kotlinx.coroutines.launch

/**
 * A new assistant: name, what it is about, avatar, memory and the computer it lives on. The form is
 * kept as [AssistantDraft] until [runAssistantCreate] confirms the launch; then [onCreated] gets
 * the new chat and its first message.
 */
@Composable
fun CreateAssistantSheet(
    client: HappierClient,
    prefs: AppPrefs,
    onDismiss: () -> Unit,
    onCreated: (sessionId: String, seed: String) -> Unit,
) {
    val saved = remember { AssistantDraft.load(prefs) }
    val machines by client.machines.collectAsState()
    val online = machines.values.filter { it.active && !it.revoked }
    val name = remember { mutableStateOf(saved.name) }
    val about = remember { mutableStateOf(PersonaDraft.Field(saved.about)) }
    val avatar = remember { mutableStateOf(saved.avatar ?: AssistantAvatars.packs.first().id) }
    val memoryMode = remember { mutableStateOf(saved.memoryMode) }
    val machine = remember { mutableStateOf(saved.machine) }
    val status = remember { mutableStateOf<String?>(null) }
    val created = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val mid = machine.value?.takeIf { id -> online.any { it.id == id } } ?: online.firstOrNull()?.id
    fun keep() = AssistantDraft.save(
        prefs,
        saved.copy(
            name = name.value, about = about.value.text, avatar = avatar.value,
            memoryMode = memoryMode.value, machine = mid,
        ),
    )
    AdaptiveSheet(onDismiss = { if (!busy.value) { keep(); onDismiss() } }, busy = busy.value) {
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText("Новый ассистент", style = MaterialTheme.typography.titleLarge)
            AppTextField(
                name.value, { name.value = it; error.value = null }, Modifier.fillMaxWidth(),
                singleLine = true, label = { AppText("Имя") },
            )
            AppTextField(
                about.value.text, { about.value = about.value.copy(text = it) }, Modifier.fillMaxWidth(),
                minLines = 3, label = { AppText("Кто он и чем помогает") },
            )
            Group {
                AvatarRow(name.value, avatar.value) { picked -> picked?.let { avatar.value = it } }
                RowDivider(true)
                PickerRow(
                    Assistants.MemoryMode.TITLE,
                    Assistants.MemoryMode.entries.map { Option(it, it.title, it.subtitle) },
                    memoryMode.value,
                    detail = memoryMode.value.subtitle,
                    onSelected = { memoryMode.value = it },
                )
                if (online.size > 1) {
                    RowDivider(true)
                    PickerRow(
                        "Компьютер",
                        online.map { Option(it.id, it.host) },
                        mid,
                        onSelected = { machine.value = it },
                    )
                }
            }
            if (mid == null) Hint("Ассистент живёт на вашем компьютере — подключите его, чтобы создать ассистента.")
            status.value?.let { Hint(it) }
            error.value?.let { AppText("Не получилось: $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            PillButton(
                if (busy.value) "Создаю…" else "Создать",
                {
                    val target = mid ?: return@PillButton
                    keep()
                    busy.value = true
                    error.value = null
                    scope.launch {
                        runAssistantCreate(
                            AssistantEngine.Choice(AssistantEngine.PROVIDERS.first().id, null),
                            client, target, prefs, onCreated,
                            name, about, avatar, memoryMode, status, created, error, busy,
                        )
                    }
                },
                Modifier.fillMaxWidth(),
                size = ButtonSize.Large,
                enabled = !busy.value && mid != null,
            )
        }
    }
}
