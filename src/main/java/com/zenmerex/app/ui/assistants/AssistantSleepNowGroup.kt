package com.zenmerex.app.ui.assistants

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.NightLog
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.ActionItemRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.RowActionButton
import com.zenmerex.app.ui.common.RowActionProgress
import kotlinx.coroutines.launch

/** Строка последнего сна с кнопкой «Уснуть сейчас». */
@Composable
fun AssistantSleepNowGroup(
    client: HappierClient,
    a: Assistants.Assistant,
    online: Boolean,
) {
    val machineId = a.session.machineId ?: return
    val sessions by client.sessions.collectAsState()
    val live = sessions[a.session.id] ?: a.session
    // The current sleep comes from the live session together with all known sessions.
    val sleep = NightLog.currentSleep(live, sessions.values)
    val scope = rememberCoroutineScope()
    var dreaming by remember(a.session.id) { mutableStateOf(false) }
    // Заметка о повторе: id сна, к которому она относится, и её текст.
    var retry by remember(a.session.id) { mutableStateOf<Pair<String, String>?>(null) }
    // A retry note applies only while the current sleep is still the one that was current at the
    // tap. When a new sleep appears, the note is dropped.
    val mine = retry?.takeIf { it.first == sleep?.id }
    // The sleep's own note, when a retry is scheduled, comes first. Then the local retry note,
    // then the sleep title, then the default text.
    val caption = sleep?.takeIf { it.retryAt != null }?.note ?: mine?.second
        ?: sleep?.let { NightLog.title(it) }
        ?: "Ночью память разбирает разговор сама"
    Group {
        ActionItemRow(
            title = if (sleep?.retryAt == null) "Последний сон" else "Повтор сна",
            caption = caption,
            icon = Icons.Outlined.Bedtime,
            tone = Hue.Blue,
        ) {
            if (dreaming) RowActionProgress(null)
            else RowActionButton("Уснуть сейчас", enabled = online, onClick = {
                dreaming = true
                val causeId = sleep?.id
                scope.launch {
                    try {
                        val note = NightLog.sleepNow(client, machineId, a)
                        if (causeId != null) retry = causeId to note
                    } finally {
                        // Resets the spinner even if sleepNow throws.
                        dreaming = false
                    }
                }
            })
        }
    }
}
