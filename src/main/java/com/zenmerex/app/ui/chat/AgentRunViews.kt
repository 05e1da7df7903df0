/*
 * Draws the chat cards for agent activity: a plan checklist, a sub-agent run, and a chat the agent
 * started. Each card wraps FoldCard and keeps its open or closed state in rememberSaveable keyed
 * by item.key, so that state survives recreation and stays with its own item. Plans start
 * expanded, and the other two cards start folded. Statuses are matched as literal strings, and a
 * status that none of the branches name falls to a default mark or label.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddComment
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.RowActionButton
import com.zenmerex.app.ui.tasks.TaskStartBand

/** План агента (update_plan, TodoWrite): сколько шагов сделано; раскрытый — шаги с отметками. */
@Composable
fun PlanCard(item: ChatItem.Plan) {
    var expanded by rememberSaveable(item.key) { mutableStateOf(true) }
    // The title counts steps whose status is exactly "completed", so three steps with two
    // completed give "План · 2 из 3".
    FoldCard(expanded = expanded, onToggle = { expanded = !expanded }, Icons.Outlined.Checklist, title = {
        AppText("План · ${item.steps.count { it.status == "completed" }} из ${item.steps.size}", style = MaterialTheme.typography.labelLarge)
    }) {
        Column(Modifier.padding(start = 40.dp, end = 14.dp, bottom = 12.dp)) {
            for (step in item.steps) {
                // Any status other than "completed" or "in_progress" gets the empty circle.
                val mark = when (step.status) { "completed" -> "✓"; "in_progress" -> "▸"; else -> "○" }
                AppText("$mark ${step.text}", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** Подагент (SubAgentRun): кто и что делает и как идёт; раскрытый — его вывод или сводка, результаты и ошибка. */
@Composable
fun SubAgentCard(item: ChatItem.SubAgent) {
    var expanded by rememberSaveable(item.key) { mutableStateOf(false) }
    // A status outside the three known ones is shown as its raw text.
    val state = when (item.status) { "running" -> "работает…"; "succeeded" -> "готово"; "failed" -> "не удалось"; else -> item.status }
    FoldCard(expanded = expanded, onToggle = { expanded = !expanded }, Icons.Outlined.SmartToy, title = {
        Column {
            // A null agentId leaves just "Подагент · state". Otherwise the id follows after a
            // space.
            AppText("Подагент${item.agentId?.let { " $it" }.orEmpty()} · $state", style = MaterialTheme.typography.labelLarge)
            item.instructions?.let {
                // Only the first line of the instructions is shown. lineSequence yields one empty
                // line for an empty string, so first() does not throw.
                AppText(it.lineSequence().first(), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
        }
    }) {
        Column(Modifier.padding(start = 40.dp, end = 14.dp, bottom = 12.dp)) {
            // Output wins when it is not blank, otherwise the summary is used. When both are blank
            // or missing, nothing is drawn.
            item.output.ifBlank { item.summary.orEmpty() }.takeIf { it.isNotBlank() }?.let { AppText(it, style = MaterialTheme.typography.bodyMedium) }
            // A deliverable with null details shows only its title.
            for ((title, details) in item.deliverables) AppText("• $title" + details?.let { " — $it" }.orEmpty(), style = MaterialTheme.typography.bodyMedium)
            item.error?.let { AppText("Ошибка: $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/** Чат, который агент начал (session.spawn_new): начатый для задачи — плашкой задачи, иначе его название и состояние,
 *  с «Открыть чат», когда он начат; раскрытый — поручение, с которым он начат. */
@Composable
fun SpawnedChatCard(item: ChatItem.SubAgent, onOpen: (() -> Unit)?) {
    // A chat started for a task returns before any fold state is remembered, so it never gets the
    // folding card.
    if (item.task != null) {
        TaskStartBand(item, failed = item.status == "failed")
        return
    }
    var expanded by rememberSaveable(item.key) { mutableStateOf(false) }
    // Only a non-blank error is appended. Error "quota" gives "Чат не начат: quota".
    val state = when (item.status) {
        "started" -> "Чат начат"
        "failed" -> "Чат не начат" + item.error?.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty()
        else -> "Чат начинается…"
    }
    // The chevron shows only when there are instructions to unfold. "Открыть чат" appears only
    // when onOpen is supplied.
    FoldCard(expanded = expanded, onToggle = { expanded = !expanded }, Icons.Outlined.AddComment, title = {
        Column {
            AppText(state, style = MaterialTheme.typography.labelLarge)
            item.title?.let { AppText(it, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall) }
        }
    }, showChevron = item.instructions != null, trailing = { if (onOpen != null) RowActionButton("Открыть чат", onClick = onOpen) }) {
        item.instructions?.let { AppText(it, Modifier.padding(start = 40.dp, end = 14.dp, bottom = 12.dp), style = MaterialTheme.typography.bodyMedium) }
    }
}
