/*
 * Shows the person's plan items, and optionally the assistants' layer, as dated groups, or the
 * open item's details in place of the list. Stored items are collected from the client and loaded
 * once per client, and a ticking clock state drives today's date and the grouping. Local flags
 * pick the screen's state: openId picks the details page over the list, and adding, moving,
 * editing and undatedOpen bring up their dialogs and sheets over whichever page is shown. Every
 * change to an item goes through client.plans.updateSoon or saveSoon with this composition's
 * coroutine scope, and the stored flow then brings the new state back into the list.
 */
package com.zenmerex.app.ui.plans

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.plans.AssistantPlans
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanGroups
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanTime
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.app.core.plans.PlanWhen
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.GroupHeading
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.quietStyle
import com.zenmerex.app.ui.automations.AutomationPrefill
import com.zenmerex.app.ui.automations.AutomationSheet
import com.zenmerex.app.ui.automations.EditTarget
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * «Планы»: the person's plan items grouped by their next day (today, tomorrow, this week, later,
 * past, done), the undated ones in their bar, and the assistants' layer (their scheduled
 * messages, automations and night jobs) beside or instead of the person's own. An item opens its
 * details; "+" adds a task for today; "move" puts an item on another day. An assistant's or a work
 * automation's item opens [ScheduleDetails], whose schedule row opens the automation's [AutomationSheet].
 */
@Composable
fun PlansScreen(client: HappierClient, modifier: Modifier = Modifier, onBack: () -> Unit, onOpenChat: (String) -> Unit = {}) {
    // The scope's jobs end when the screen leaves composition, and it is handed to every plans
    // write below.
    val scope = rememberCoroutineScope()
    val stored by client.plans.items.collectAsState()
    // A failed load is swallowed, so the list shows whatever the stored flow already holds; the
    // effect runs again only if the client changes.
    LaunchedEffect(client) { runCatching { client.plans.load() } }
    val zone = remember { ZoneId.systemDefault() }
    // The current time is kept as state so that each change recomposes the screen and moves today,
    // the groups and overdue marks with it.
    val nowState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { tickNow(nowState) }
    val now = nowState.longValue
    // The day is taken in the system zone, so the same instant can fall on different days in
    // different zones.
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    var layer by remember { mutableStateOf(AssistantPlans.Layer.Mine) }
    // Recomputed only when the stored map changes, not on every clock tick.
    val personal = remember(stored) { stored.values.map { it.item } }
    // The boolean is true for the Assistants and All layers, the two that show the assistants'
    // items.
    val assistants = rememberAssistantsLayer(client, layer != AssistantPlans.Layer.Mine, personal, now, zone, today)
    val shown = when (layer) {
        AssistantPlans.Layer.Mine -> personal
        AssistantPlans.Layer.Assistants -> assistants.items + assistants.work
        AssistantPlans.Layer.All -> personal + assistants.items + assistants.work
    }
    // The remember keys are compared by equality, so a fresh but equal list from the concatenation
    // above does not regroup; a new time always does.
    val groups = remember(shown, now) { PlanGroups.of(shown, Instant.ofEpochMilli(now), zone) }
    // Only the person's own items feed the undated bar; the assistants' untimed ones are counted
    // separately below.
    val undated = remember(personal) { PlanGroups.undated(personal) }
    // Only the id is held, so the details page always shows the latest stored version of the item.
    var openId by remember { mutableStateOf<String?>(null) }
    var adding by remember { mutableStateOf(false) }
    var moving by remember { mutableStateOf<PlanItem?>(null) }
    var undatedOpen by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<EditTarget?>(null) }
    // An empty prefill opens the automation as it is; the sheet shows while editing is non-null.
    val openSchedule: (HappierClient.Automation) -> Unit = { editing = EditTarget(it, AutomationPrefill()) }
    // The done toggle stamps doneAt with the current time or clears it. Moving to notes and
    // removing also close the details page, and edit opens the day sheet. Each update lambda
    // returns null when there is no current item.
    val actions = PlanItemActions(
        done = { item, done ->
            client.plans.updateSoon(item.id, scope) { it?.copy(done = done, doneAt = if (done) System.currentTimeMillis() else null) }
        },
        toNotes = { item -> client.plans.updateSoon(item.id, scope) { it?.let(Notes::toNote) }; openId = null },
        remove = { item -> client.plans.updateSoon(item.id, scope) { it?.copy(archived = true) }; openId = null },
        edit = { item -> moving = item },
    )

    // Lets code nested in this block read both entry lists without passing them down.
    CompositionLocalProvider(
        LocalAssistantEntries provides assistants.entries,
        LocalWorkEntries provides assistants.workEntries,
    ) {
        // An id found in neither list leaves open null, so the list shows again instead of details
        // for an item that is gone.
        val open = openId?.let { id -> shown.firstOrNull { it.id == id } ?: personal.firstOrNull { it.id == id } }
        if (open != null && isSchedulePlan(open)) {
            // A work entry's automation wins. Otherwise the assistant entry's series is matched
            // against the automations by id, and with no match onSchedule does nothing and onChat
            // is null.
            val automation = workEntryOf(open)?.automation
                ?: assistantEntryOf(open)?.let { e -> assistants.automations.firstOrNull { it.id == e.series } }
            ScheduleDetails(open, today, automation, modifier, onBack = { openId = null },
                onSchedule = { automation?.let(openSchedule) },
                onChat = automation?.existingSessionId?.let { sid -> { onOpenChat(sid) } })
        } else if (open != null) {
            PlanDetails(open, today, modifier, actions = actions, onBack = { openId = null })
        } else Column(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding()) {
            PageBar("Планы", onBack, actions = {
                IconButton(onClick = { adding = true }, icon = plansAddIcon)
            })
            LayerSwitch(layer, Modifier.fillMaxWidth().padding(horizontal = 16.dp)) { layer = it }
            assistants.error?.let { AppText(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error) }
            // The weight gives the list whatever height is left below the bar and the switch.
            LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp).testTag("plans-list")) {
                // The undated bar is hidden on the Assistants-only layer, and its count adds the
                // assistants' untimed items to the person's own.
                if (layer != AssistantPlans.Layer.Assistants) item {
                    UndatedBar(undated, assistants.workUntimed.size + assistants.assistantUntimed.size, Modifier.padding(top = 12.dp)) { undatedOpen = true }
                }
                // This hint covers only the dated groups, so the undated bar can still sit above
                // it.
                if (groups.isEmpty()) item(content = plansEmptyDatedHint)
                for ((group, entries) in groups) {
                    item { GroupHeading(group.title, Modifier.padding(top = 16.dp, bottom = 6.dp)) }
                    // The group name in the key keeps keys distinct if one id shows up under two
                    // groups.
                    items(entries, key = { group.name + it.item.id }) { e ->
                        PlanRow(e, today, onToggle = { actions.done(e.item, !e.item.done) }) { openId = e.item.id }
                    }
                }
            }
        }
    }

    // Opening from the sheet closes it first, so only the details or the automation sheet stays on
    // screen.
    if (undatedOpen) UndatedSheet(
        client, personal, assistants.workUntimed + assistants.assistantUntimed, today,
        onOpen = { undatedOpen = false; openId = it.id }, onOpenSchedule = { undatedOpen = false; openSchedule(it) },
        onToggle = { actions.done(it, !it.done) }, onDismiss = { undatedOpen = false },
    )
    if (adding) AddTaskDialog(onDismiss = { adding = false }) { title ->
        adding = false
        // The new task is dated today in its ISO form (yyyy-MM-dd) and tagged with the current
        // zone.
        client.plans.saveSoon(PlanItem.made(PlanType.Task, title, at = today.toString(), tz = zone.id), scope)
    }
    editing?.let { target ->
        AutomationSheet(client, target, onClose = { editing = null }, onSaved = { editing = null; assistants.reload() },
            onChanged = assistants.reload, onOpenSession = onOpenChat)
    }
    moving?.let { item ->
        val time = PlanWhen.parse(item.at)?.time
        // The item's time of day is kept and only the day is replaced; choosing no date sets at to
        // null.
        DayChoiceSheet("«${item.title}» — на день", today, noDate = "Без даты", onDismiss = { moving = null }) { day ->
            client.plans.updateSoon(item.id, scope) { cur -> cur?.copy(at = day?.let { PlanWhen.write(it, time, zone) }, tz = zone.id) }
            moving = null
        }
    }
}

/** One item in the list: its mark (tasks), its title and when it comes next. */
@Composable
private fun PlanRow(e: PlanGroups.Entry, today: LocalDate, onToggle: () -> Unit, onOpen: () -> Unit) {
    // The whole row opens the item, while a task's mark handles its own tap to toggle.
    Row(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        if (e.item.type == PlanType.Task) PlanMark(e.item, e.item.done, onToggle)
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            AppText(e.item.title, maxLines = 2)
            // With no next occurrence there is no day line; an overdue one gets the suffix and the
            // error colour.
            val whenText = e.next?.let { PlanTime.dayWords(it.day, today) }
            if (whenText != null) AppText(if (e.overdue) "$whenText · просрочено" else whenText, style = quietStyle(),
                color = if (e.overdue) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Asks a new task's title; an empty one adds nothing. */
@Composable
private fun AddTaskDialog(onDismiss: () -> Unit, onAdd: (String) -> Unit) {
    // The dialog does not close itself on add; the caller's onAdd clears its flag.
    var title by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { title.trim().takeIf { it.isNotEmpty() }?.let(onAdd) }, enabled = title.isNotBlank()) { AppText("Добавить") } },
        dismissButton = { TextButton(onClick = onDismiss) { AppText("Отмена") } },
        title = { AppText("Новое дело на сегодня") },
        text = { AppTextField(title, { title = it }, Modifier.fillMaxWidth().testTag("plans-new-title"), singleLine = true, placeholder = { AppText("Что сделать") }) },
    )
}
