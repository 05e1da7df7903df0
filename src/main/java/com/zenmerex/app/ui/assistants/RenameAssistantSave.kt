package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.AssistantTitles
import com.zenmerex.app.core.sync.HappierClient

/** Persists the rename; dismisses when done. Otherwise re-enables Save and
 *  shows a note in-place. */
internal suspend fun renameAssistantSave(
    client: HappierClient,
    a: Assistants.Assistant,
    name: MutableState<String>,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    note: MutableState<String>,
) {
    // Surrounding whitespace is trimmed before saving, and any exception from the rename ends up
    // in onFailure rather than leaving this function.
    runCatching { AssistantTitles.renameAssistant(client, a, name.value.trim()) }
        .onSuccess {
            // Two or more entries: the name is saved, but the note explains
            // that the instructions on the computer were left unchanged.
            if (it.size < 2) onDismiss()
            else {
                // The dialog stays open on this path, so busy must be cleared for Save to work
                // again while the note is shown.
                busy.value = false
                note.value = "Имя сохранено. Инструкции на компьютере не " +
                    "изменились (компьютер не в сети или текст свой) — " +
                    "поправьте CLAUDE.md в «Папках»."
            }
        }
        .onFailure { e -> busy.value = false; note.value = "Не сохранилось: " + ErrorText.of(e, "нет связи") }
}
