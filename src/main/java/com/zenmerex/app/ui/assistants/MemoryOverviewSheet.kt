/*
 * Shows an assistant's memory overview in a sheet and lets the user rewrite the words of its rules
 * and facts. A LaunchedEffect keyed on a reload counter fetches the overview from the assistant's
 * machine. act runs an edit in the sheet's coroutine scope and bumps that counter on success,
 * which triggers a fresh load. Only one edit can be in flight, because saving holds its fact id,
 * and while it is set the dismiss paths and the editor buttons stay disabled. Setting editing
 * swaps the list for FactWordsEditor, and a successful edit clears it.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.AssistantMemoryOverview
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Button
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.AppTextField

import kotlinx.coroutines.launch

/**
 * What the assistant remembers: the operator's rules first, then open work, today and summaries,
 * recent facts and imports. Rules and facts open in an editor when tapped.
 */
@Composable
fun MemoryOverviewSheet(client: HappierClient, assistant: Assistants.Assistant, onDismiss: () -> Unit) {
    val machine = assistant.session.machineId
    val directory = Assistants.avatarKey(assistant.session)
    val loaded = remember { mutableStateOf<AssistantMemoryOverview.Overview?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    val saving = remember { mutableStateOf<String?>(null) } // id of the fact being saved
    // The fact currently open for editing; while set, the editor replaces the sheet's body.
    val editing = remember { mutableStateOf<AssistantMemoryOverview.Fact?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on the counter, so reload.intValue++ reruns this block. loaded is not reset here, so
    // the previous overview stays on screen while the next one loads.
    LaunchedEffect(reload.intValue) {
        // With no machine or folder there is nothing to read from; the same null check in act
        // stops edits, so the editor never runs with these missing.
        if (machine == null || directory == null) {
            error.value = "неизвестна папка ассистента"
            return@LaunchedEffect
        }
        // A failure leaves loaded untouched, so an older overview stays visible with the error
        // shown above it. Failed carries its own message; any other exception, or a Failed with no
        // message, is turned into text by ErrorText.of with the given fallback.
        runCatching { AssistantMemoryOverview.load(client, machine, directory) }
            .onSuccess { loaded.value = it; error.value = null }
            .onFailure { e ->
                error.value = e.message?.takeIf { e is AssistantMemoryOverview.Failed }
                    ?: ErrorText.of(e, "компьютер не ответил")
            }
    }
    // The first call sets saving to its id; any call made before it finishes returns at once, so
    // edits never overlap.
    fun act(id: String, block: suspend () -> Unit) {
        if (saving.value != null || machine == null || directory == null) return
        saving.value = id
        scope.launch {
            // A successful edit reloads the overview, so the list reflects the change. A failure
            // only records the error.
            runCatching { block() }
                .onSuccess { reload.intValue++ }
                .onFailure { e ->
                    error.value = e.message?.takeIf { e is AssistantMemoryOverview.Failed }
                        ?: ErrorText.of(e, "не сохранилось")
                }
            // Cleared after either outcome so the buttons and dismissal work again.
            saving.value = null
        }
    }
    // A swipe or outside tap is ignored while an edit is running.
    AdaptiveSheet(onDismiss = { if (saving.value == null) onDismiss() }) {
        Column(
            Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp).heightIn(max = 680.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            AppText(
                "Правила и дела · ${assistant.name}",
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleLarge,
            )
            val opened = editing.value
            val data = loaded.value
            if (opened != null) {
                FactWordsEditor(opened, busy = saving.value != null, onBack = { editing.value = null }) { text ->
                    act(opened.id) {
                        // The non-null assertions hold because act returns before launching when
                        // either value is null. editing is cleared only after edit returns, so a
                        // failed save leaves the editor open with the typed text.
                        AssistantMemoryOverview.edit(client, machine!!, directory!!, opened.id, text)
                        editing.value = null
                    }
                }
            } else if (error.value != null && data == null) {
                AppText("Не удалось прочитать: ${error.value}", color = MaterialTheme.colorScheme.error)
            } else if (data == null) {
                CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            } else {
                // The weight with fill = false lets the list take only the room it needs up to the
                // 680dp cap and scroll beyond it, keeping the title and the Done row in view.
                Column(
                    Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                ) {
                    error.value?.let {
                        AppText(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                    }
                    // Only whether the field is set matters here; its value is not read.
                    if (data.extractorPausedSince != null) {
                        Hint(
                            "Разбор новых реплик стоит на паузе до завтра: дневной бюджет кончился. " +
                                "События дня возьмёт ночь."
                        )
                    }
                    // All six lists empty means every Section below draws nothing, so this hint is
                    // the only content.
                    if (
                        data.rules.isEmpty() && data.openWork.isEmpty() && data.today.isEmpty() &&
                        data.summaries.isEmpty() && data.facts.isEmpty() && data.imports.isEmpty()
                    ) {
                        Hint(
                            "Пока пусто: правила появляются из ваших слов, дела и сводки — " +
                                "из разговоров за день."
                        )
                    }
                    Section(
                        "Ваши правила", "Действуют, пока вы их не снимете. Нажмите, чтобы поправить слова.",
                        data.rules,
                    ) { fact -> FactRow(fact) { editing.value = fact } }
                    Section("Открытые дела", null, data.openWork) {
                        ItemRow(it, onClick = {})
                    }
                    // Summaries are appended after today's items, each prefixed by the part of its
                    // target after the first colon. For example, target "day:mon" with text "ok"
                    // gives "mon: ok"; a target with no colon is used whole.
                    Section(
                        "Сегодня и сводки", null,
                        data.today + data.summaries.map { "${it.target.substringAfter(':')}: ${it.text}" },
                    ) {
                        ItemRow(it, onClick = {})
                    }
                    Section(
                        "Факты", "Самые свежие, с источником. Нажмите, чтобы поправить.", data.facts,
                    ) { fact -> FactRow(fact) { editing.value = fact } }
                    // Each import shows its source with the conversation count as the value.
                    Section("Импорт", null, data.imports) { ItemRow(it.source, value = "${it.conversations}", onClick = {}) }
                }
            }
            Row(verticalAlignment = Alignment.Top) {
                Spacer(Modifier.weight(1f))
                // Done calls onDismiss directly, but is disabled while saving, matching the
                // sheet's own dismiss guard.
                TextButton(
                    onDismiss,
                    enabled = saving.value == null,
                ) { AppText("Готово") }
            }
        }
    }
}

@Composable
private fun <T> Section(title: String, hint: String?, items: List<T>, row: @Composable (T) -> Unit) {
    // An empty list renders no group at all, heading and hint included.
    if (items.isEmpty()) return
    Group(title, hint) {
        items.forEachIndexed { index, item ->
            if (index > 0) RowDivider()
            row(item)
        }
    }
}

@Composable
private fun FactRow(fact: AssistantMemoryOverview.Fact, onOpen: () -> Unit) {
    val source = AssistantMemoryOverview.origin(fact)
    // An empty origin passes null, so the row shows no value.
    ItemRow(
        title = fact.text,
        value = source.ifEmpty { null },
        onClick = onOpen,
    )
}

/**
 * Edits the words of a fact; saving stays off while busy, or when the text is blank or unchanged.
 */
@Composable
private fun FactWordsEditor(
    fact: AssistantMemoryOverview.Fact,
    busy: Boolean,
    onBack: () -> Unit,
    onSave: (String) -> Unit,
) {
    // Keyed on the fact id, so opening a different fact starts a fresh draft from its text rather
    // than reusing the last one.
    val text = remember(fact.id) { mutableStateOf(fact.text) }
    AppText(
        "Ваши слова станут этой записью — как будто вы сказали их ассистенту.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    AppTextField(
        text.value,
        { text.value = it },
        Modifier.fillMaxWidth().heightIn(max = 300.dp),
        minLines = 4,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onBack, enabled = !busy) { AppText("Назад") }
        // The weighted spacer pushes the spinner and Save to the row's end.
        Spacer(Modifier.width(4.dp).weight(1f))
        if (busy) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        // Save stays off while busy, for whitespace-only text, and for text identical to the
        // stored words, so an untouched draft can't be sent.
        Button(
            { onSave(text.value) },
            enabled = !busy && text.value.isNotBlank() && text.value != fact.text,
        ) { AppText("Сохранить") }
    }
}
