package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.PillButton

/**
 * The character editor in its own sheet, for a window too narrow to edit in place. Edits [draft];
 * once the draft is saved (its text is cleared) the sheet closes.
 */
@Composable
fun CharacterSheet(a: Assistants.Assistant, draft: CharacterDraft, onDismiss: () -> Unit) {
    if (draft.text == null) {
        LaunchedEffect(draft) { onDismiss() }
        return
    }
    AdaptiveSheet(onDismiss = { if (!draft.busy) onDismiss() }, busy = draft.busy) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AssistantSheetTitle(a, "Характер · ${a.name}")
            AppTextField(
                draft.text.orEmpty(),
                { draft.text = it; draft.error = null },
                Modifier.fillMaxWidth().heightIn(min = 200.dp),
                placeholder = { AppText("Кто ${a.name}, чем помогает, как говорит") },
            )
            draft.error?.let {
                AppText(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, androidx.compose.ui.Alignment.End)) {
                PillButton("Отмена", onDismiss, kind = ButtonKind.Secondary, enabled = !draft.busy)
                PillButton(if (draft.busy) "Сохраняю…" else "Сохранить", { draft.save() }, enabled = !draft.busy && draft.changed)
            }
        }
    }
}
