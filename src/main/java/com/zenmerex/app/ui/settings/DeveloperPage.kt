/*
 * Renders a developer settings screen from the client's account settings and memory votes flows. A
 * switch and a view picker both write memory trace settings through one shared save lambda. While
 * a save runs, its pending value overrides the flow's value and disables the switch and the hide
 * action. A failed save leaves an error message that the next save clears. The page also lists
 * daily useful-share rows and offers an action that hides the menu, clearing the preference only
 * after any needed switch-off succeeds.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.MemoryTraces
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.InfoRow
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.SwitchRow
import com.zenmerex.app.ui.common.TextBlock
import kotlinx.coroutines.launch

/**
 * Caps the day rows rendered: only the first 30 entries of the list from dailyShare are shown, and
 * any later ones are dropped.
 */
private const val DAYS_SHOWN = 30

/**
 * Developer menu: memory trace settings, the daily share of useful findings
 * and the action that hides the menu again.
 */
@Composable
fun DeveloperPage(
    prefs: AppPrefs,
    client: HappierClient,
    onHidden: () -> Unit,
) {
    val state = client.accountSettings.collectAsState().value
    val settings = MemoryTraces.settingsOf(state)
    // Null means no save is running; the switch and the hide action read this to stay disabled
    // until the request finishes.
    val pending = remember { mutableStateOf<MemoryTraces.Settings?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Show the value being saved, not the old one, while the save is running.
    val shown = pending.value ?: settings

    /** Saves the settings, keeping them as pending meanwhile; calls `done` on success
     *  and shows the error otherwise. */
    val save: (MemoryTraces.Settings, () -> Unit) -> Unit = { next, done ->
        pending.value = next
        error.value = null
        scope.launch {
            // Any exception from setMemoryTrace takes the failure branch, so `done` runs only
            // after the call returns normally.
            runCatching { client.setMemoryTrace(next) }
                .onSuccess { done() }
                .onFailure {
                    error.value = ErrorText.of(it, "нет связи с сервером")
                }
            // Cleared after either outcome, so the page falls back to the flow's settings; after a
            // failure this shows the old value again.
            pending.value = null
        }
    }

    Group(
        title = "Работа памяти",
        note = "«Вспомнилось» и проверки памяти видны в чатах ассистентов всегда. Здесь — " +
            "подробности к ним: оценки находок с 👍/👎, отсечённое и что память подала при " +
            "запуске и после сжатия. Видите их только вы, ассистенту они не уходят. " +
            "Включено на всех ваших устройствах.",
    ) {
        SwitchRow(
            title = "Показать работу памяти",
            subtitle = "Подробности в чатах ассистентов",
            checked = shown.on,
            enabled = pending.value == null,
            onChange = { on -> save(shown.copy(on = on)) { } },
        )
        // Uses the shown value, so a pending switch-off hides the picker at once instead of
        // waiting for the server.
        if (shown.on) {
            RowDivider()
            PickerRow(
                label = "Что показывать",
                options = MemoryTraces.View.entries.map {
                    Option(it, it.title, it.subtitle)
                },
                selection = shown.view,
                onSelect = { save(shown.copy(view = it)) { } },
            )
        }
    }

    error.value?.let {
        AppText(
            text = "Не сохранилось: $it",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )
    }

    // Daily share of useful findings, computed from the account's votes.
    val votesState = client.memoryVotes.items.collectAsState().value
    // Keyed on Unit, so loading starts once when the page enters composition; a failed load is
    // swallowed and the rows use whatever the items flow already holds.
    LaunchedEffect(Unit) { runCatching { client.memoryVotes.load() } }
    // Recomputed only when the votes map instance changes; only each value's item reaches
    // dailyShare, and the map keys are ignored.
    val days = remember(votesState) {
        MemoryTraces.dailyShare(votesState.values.map { it.item })
    }

    Group(
        title = "Полезность находок",
        note = "По вашим 👍 и 👎 под находками, по дням, когда память их подала.",
    ) {
        if (days.isEmpty()) {
            TextBlock("Оценок пока нет. Отметьте находки в пузырях «Работа памяти» " +
                "— здесь появится доля полезных по дням.")
        } else {
            // Dividers go only between rows, so three days produce two dividers.
            days.take(DAYS_SHOWN).forEachIndexed { index, day ->
                if (index > 0) RowDivider()
                InfoRow(MemoryTraces.dayLabel(day.day), MemoryTraces.shareText(day))
            }
        }
    }

    // Hiding the menu first switches the memory trace off, if it is on.
    Group(
        note = "Работа памяти при этом выключится. Открыть меню снова — семь нажатий " +
            "на номер версии в «О приложении».",
    ) {
        // Checks the flow's settings rather than the pending value; if the switch-off save fails,
        // `hide` never runs, so the menu stays and the error text appears.
        ActionRow(
            label = "Скрыть меню разработчика",
            enabled = pending.value == null,
            onClick = {
                val hide = {
                    prefs.developerMenu = false
                    onHidden()
                }
                if (settings.on) save(settings.copy(on = false), hide) else hide()
            },
        )
    }
}
