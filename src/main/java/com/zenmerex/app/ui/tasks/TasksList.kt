/*
 * Builds the tasks screen from the client's state flows: stored tasks, a loaded flag and sessions
 * are collected, grouped by `TaskGroups.of`, and drawn in a `LazyColumn` with collapsible group
 * headers over task rows. `waitingRun` and `waitsYou` supply the "waits on you" predicate, which
 * `rememberTasksWaiting` also uses, so a count and the `WaitsYou` group use the same check. Both
 * recompute only when the tasks, the sessions or the status function change. A scrollbar sits over
 * the list inside the same `Box`.
 */
package com.zenmerex.app.ui.tasks

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Casino
import androidx.compose.material.icons.outlined.MoveToInbox
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material.icons.outlined.PauseCircle
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatStatus
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.StatusView
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.tasks.TaskGroup
import com.zenmerex.app.core.tasks.TaskGroups
import com.zenmerex.app.core.tasks.TaskItem
import com.zenmerex.app.core.tasks.TaskWords
import com.zenmerex.app.platform.VerticalScrollbarFor
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.IconTile
import com.zenmerex.app.ui.common.barsPadding
import com.zenmerex.app.ui.common.LocalBarInsets
import com.zenmerex.app.ui.common.LocalChatStatus
import com.zenmerex.app.ui.common.EmptyState
import com.zenmerex.app.ui.common.sidePlaque
import com.zenmerex.app.ui.common.tapClickable
import com.zenmerex.app.ui.sessions.SectionHeader
import com.zenmerex.app.ui.sessions.relativeTime

/** The session of the latest run that currently awaits your decision (status NeedsYou), or null.
 *  Closed tasks never wait. */
fun waitingRun(task: TaskItem, sessions: Map<String, SessionInfo>, status: (SessionInfo) -> StatusView): SessionInfo? {
    // The closed check comes before any session lookup, so a closed task returns null even if one
    // of its sessions still reports NeedsYou.
    if (task.isClosed) return null
    // Runs are tried newest first, and the result is the first one whose session is in the map and
    // reports NeedsYou. Runs with no known session are skipped, not treated as a stop. Example:
    // runs at 9 and 5, where session 9 is missing and session 5 is NeedsYou, give session 5.
    return task.runs.sortedByDescending { it.at }
        .firstNotNullOfOrNull { run -> sessions[run.sessionId]?.takeIf { status(it).status == ChatStatus.NeedsYou } }
}

/** Whether the task has a run waiting on you; see [waitingRun]. */
fun waitsYou(task: TaskItem, sessions: Map<String, SessionInfo>, status: (SessionInfo) -> StatusView): Boolean =
    waitingRun(task, sessions, status) != null

/** How many tasks are waiting on you, using the same "waits on you" check as the task groups. */
@Composable
fun rememberTasksWaiting(client: HappierClient): Int {
    val items = client.tasks.items.collectAsState().value
    val sessions = client.sessions.collectAsState().value
    val status = LocalChatStatus.current
    // Keyed on the same three inputs as the groups in `TasksList`, so the count is recomputed
    // whenever the grouping would be.
    return remember(items, sessions, status) {
        // Only the unwrapped items are passed, with the same predicate `TasksList` gives
        // `TaskGroups.of`.
        TaskGroups.waitingCount(items.values.map { it.item }) { waitsYou(it, sessions, status) }
    }
}

@Composable
fun TasksList(
    client: HappierClient,
    modifier: Modifier = Modifier,
    onOpen: (taskId: String) -> Unit,
) {
    // Map values wrap each task, and `.item` unwraps it before grouping.
    val storedMap = client.tasks.items.collectAsState().value
    val loaded = client.tasks.loaded.collectAsState().value
    val sessionsMap = client.sessions.collectAsState().value
    // Chat-derived status — the one source for every "waits on you".
    val status = LocalChatStatus.current
    // Resolves a task's owner to a readable name for the rows.
    val people = rememberTaskPeople(client)
    val sessions = sessionsMap
    // Grouping is cached and redone only when tasks, sessions or the status provider change.
    val groups = remember(storedMap, sessions, status) {
        TaskGroups.of(storedMap.values.map { it.item }) { waitsYou(it, sessions, status) }
    }
    // Collapsed groups; Closed starts collapsed. Tapping a group header toggles it.
    var collapsed by rememberSaveable { mutableStateOf(setOf(TaskGroup.Closed.name)) }
    val listState = rememberLazyListState()
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    val insets = LocalBarInsets.current
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = barsPadding(bottom = 16.dp),
    ) {
        // No groups means nothing to list: the placeholder shows the loading text until `loaded`
        // turns true, then the "no tasks yet" text.
        if (groups.isEmpty()) {
            item(key = "empty") {
                EmptyState(
                    Icons.Outlined.Casino,
                    if (loaded) "Задач пока нет" else "Загрузка…",
                    "Когда ассистент поручит работу агенту как задачу, она появится здесь — с тем, где она сейчас, и всей её историей.",
                    modifier = Modifier.padding(top = 24.dp),
                )
            }
        }
        // Every group always gets a header item, even when collapsed. The "h-" and "t-" prefixes
        // keep header keys apart from task keys, since `LazyColumn` requires unique keys.
        groups.forEach { (group, list) ->
            val isCollapsed = group.name in collapsed
            item(key = "h-${group.name}") {
                SectionHeader(
                    title = group.title,
                    icon = groupIcon(group),
                    count = list.size,
                    collapsed = isCollapsed,
                    onToggle = {
                        collapsed = if (isCollapsed) collapsed - group.name else collapsed + group.name
                    },
                )
            }
            if (!isCollapsed) {
                // The row's waiting flag comes from the group it sits in and is not checked again
                // per row.
                items(list, key = { "t-${it.id}" }) { task ->
                    TaskRow(task, people, waitsYou = group == TaskGroup.WaitsYou) { onOpen(task.id) }
                }
            }
        }
    }
    // Scrollbar overlay, inset by the top and bottom bar heights.
    val __s = insets
    // Drawn after the list in the same `Box`, so it lies on top at the end edge. The bar insets
    // keep it out from under the top and bottom bars.
    VerticalScrollbarFor(listState, Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(top = __s.top, bottom = __s.bottom))
    }
}

/**
 * Each group maps to one icon. The `when` has no else branch, so a new `TaskGroup` value will not
 * compile until it gets an icon here.
 */
private fun groupIcon(g: TaskGroup) = when (g) {
    TaskGroup.WaitsYou -> Icons.Outlined.PanTool
    TaskGroup.Review -> Icons.Outlined.MoveToInbox
    TaskGroup.Working -> Icons.Outlined.PlayCircle
    TaskGroup.Blocked -> Icons.Outlined.PauseCircle
    TaskGroup.Open -> Icons.Outlined.RadioButtonUnchecked
    TaskGroup.Closed -> Icons.Outlined.TaskAlt
}

@Composable
fun TaskRow(task: TaskItem, people: TaskPeople, waitsYou: Boolean, onClick: () -> Unit) {
    // Only the newest event feeds the subtitle, and there is none if the task has no events.
    val last = task.events.lastOrNull()
    // Missing parts drop out, and a blank relative time is filtered too. Example: no owner, plane
    // "p", event "e" and a blank time give "p · e".
    val sub = listOfNotNull(
        people.ownerName(task),
        task.plane,
        last?.let { TaskWords.event(it) },
        relativeTime(task.updatedAt).takeIf { it.isNotBlank() },
    ).joinToString(" · ")

    Row(
        modifier = Modifier.fillMaxWidth()
            .sidePlaque(z = false, nx = 16.dp, ny = 8.dp, shadow = 1.dp)
            .tapClickable(onClick = onClick)
            .padding(start = 28.dp, top = 8.dp, end = 12.dp, bottom = 8.dp)
            .semantics(mergeDescendants = true) { contentDescription = "Задача ${task.label}: ${task.title}, ${taskStateWords(task, waitsYou)}" },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon tint comes from the task and whether it waits on you.
        IconTile(Icons.Outlined.Casino, taskHue(task, waitsYou), size = 30.dp)
        Spacer(Modifier.width(10.dp))
        // The weight gives the text column the width left after the icon and spacer, which lets
        // the title and subtitle ellipsize.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppText(task.label, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // The title carries its own separator after the label, and it is bold only while
                // the task waits on you.
                AppText(
                    " · ${task.title}", style = MaterialTheme.typography.bodyMedium, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, fontWeight = if (waitsYou) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
            // The subtitle is one muted line, and a long joined string is ellipsized.
            AppText(
                sub, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
