/*
 * Two composables show the plan items that have no date: a summary bar and the sheet it opens.
 * UndatedBar only displays what the caller passes and reports taps through onOpen. UndatedSheet
 * lists the undated items, toggles and opens them through callbacks, and writes new tasks and
 * chosen days through client.plans in a coroutine scope tied to the sheet. Two pieces of state
 * drive the sheet. The recent set keeps toggled rows in the list, and dayPick picks which task the
 * day chooser is shown for.
 */
package com.zenmerex.app.ui.plans

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.plans.PlanGroups
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.app.core.plans.PlanWhen
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.IconTile
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.RowActionButton
import com.zenmerex.app.ui.common.RowDivider
import java.time.LocalDate
import java.time.ZoneId

/** The "no date" bar: the undated tasks plus the count of schedules; hidden
 * when both are empty, opens the sheet on tap. */
@Composable
fun UndatedBar(
    undated: List<PlanItem>, schedules: Int,
    modifier: Modifier = Modifier, onOpen: () -> Unit,
) {
    // Schedules add to the number shown, so 2 undated tasks and 3 schedules display "5".
    val total = undated.size + schedules
    // Returning here emits no layout at all, so nothing takes space when there is nothing to show.
    if (total == 0) return
    // Titles are joined with a middle dot, and a long result is cut by the single-line ellipsis
    // below.
    val tasks = undated.joinToString(" · ") { it.title }
    // With no undated tasks but some schedules, the line falls back to the schedule count, so 0
    // tasks and 3 schedules read "на паузе: 3".
    val summary = tasks.ifEmpty { "на паузе: $schedules" }
    CardSurface(modifier.fillMaxWidth(), onClick = onOpen) {
        Row(
            Modifier.heightIn(min = 64.dp).padding(start = 16.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconTile(Icons.Outlined.Inbox, Hue.Amber)
            // Weight gives the text column all remaining width, which keeps the count and arrow
            // pinned to the end of the row.
            Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                AppText("Без даты", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                AppText(
                    summary, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall, overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
            }
            AppText(total.toString(), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Icon(
                Icons.AutoMirrored.Outlined.KeyboardArrowRight, null,
                Modifier.padding(start = 4.dp), MaterialTheme.colorScheme.outline,
            )
        }
    }
}

/** Sheet with the undated tasks, a quick-add field for new undated tasks and
 * the schedules without a time. "На день" lets an open task be given a day. */
@Composable
fun UndatedSheet(
    client: HappierClient, all: Collection<PlanItem>, schedules: List<HappierClient.Automation>,
    today: LocalDate,
    onOpen: (PlanItem) -> Unit, onOpenSchedule: (HappierClient.Automation) -> Unit,
    onToggle: (PlanItem) -> Unit, onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The zone is remembered once and used both to encode the chosen day and to store its id as
    // tz.
    val zone = remember { ZoneId.systemDefault() }
    // Ids toggled in this sheet stay listed even once done, so a checked row
    // doesn't drop out of the list.
    val recent = remember { mutableStateOf(setOf<String>()) }
    // This is recomputed whenever all or the toggled ids change. Items toggled here that are now
    // done go into PlanGroups.undated with done = false, so they stay in its result. Each result
    // is then mapped back by id to the real item, so the row shows the true state. For example, if
    // task A is checked here, its not-done copy passes the grouping, all.first returns A with done
    // = true, and the row is drawn struck through.
    val items = remember(all, recent.value) {
        PlanGroups.undated(all.map { if (it.id in recent.value && it.done) it.copy(done = false) else it }).map { n -> all.first { it.id == n.id } }
    }
    var dayPick by remember { mutableStateOf<PlanItem?>(null) }
    val addText = remember { mutableStateOf("") }
    // This is shared by the plus button and the keyboard Done action. Trimming first means
    // whitespace-only input is ignored on both paths, and the field is cleared only after a save
    // was requested.
    fun add() {
        val t = addText.value.trim()
        if (t.isEmpty()) return
        // The save runs in the sheet's scope, and the new task appears once it comes back through
        // all.
        client.plans.saveSoon(PlanItem.made(PlanType.Task, t), scope)
        addText.value = ""
    }
    AdaptiveSheet(onDismiss) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp).padding(bottom = 24.dp).navigationBarsPadding(),
        ) {
            AppText("Без даты", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(start = 4.dp))
            Group(modifier = Modifier.padding(top = 4.dp)) {
                // A divider goes before every row except the first, so there is none above the
                // list.
                items.forEachIndexed { i, r ->
                    if (i > 0) RowDivider(inset = true)
                    Row(Modifier.fillMaxWidth().heightIn(min = 60.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The id is recorded before onToggle, so when the caller's updated list
                        // arrives the row is already marked to stay.
                        PlanMark(r, r.done) { recent.value = recent.value + r.id; onToggle(r) }
                        Column(
                            Modifier.weight(1f)
                                .clickable(role = Role.Button) { onOpen(r) }
                                .padding(vertical = 10.dp),
                        ) {
                            AppText(
                                r.title, maxLines = 2, overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyLarge,
                                textDecoration = if (r.done) TextDecoration.LineThrough else null,
                            )
                            PlanByline(r, today, Modifier.padding(top = 3.dp))
                        }
                        // Only open tasks can be given a day.
                        if (r.type == PlanType.Task && !r.done) {
                            Row(Modifier.padding(start = 8.dp, end = 12.dp), verticalAlignment = Alignment.Top) {
                                // Setting dayPick causes the day chooser further down to compose
                                // for this task.
                                RowActionButton("На день") { dayPick = r }
                            }
                        }
                    }
                }
                // This separates the rows from the add field, and is omitted when there are no
                // rows to separate.
                if (items.isNotEmpty()) RowDivider(inset = true)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The button is disabled for blank text, while add() still checks for keyboard
                    // submits.
                    IconButton(onClick = ::add, enabled = addText.value.isNotBlank()) { Icon(Icons.Outlined.Add, null) }
                    AppTextField(
                        addText.value, { addText.value = it },
                        Modifier.weight(1f).padding(end = 8.dp), singleLine = true,
                        placeholder = { Text("Новое дело без даты") },
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { add() }),
                    )
                }
            }
            // The hint appears only when the sheet has neither undated items nor schedules to
            // show.
            if (items.isEmpty() && schedules.isEmpty()) {
                Hint("Дел без даты нет — всё в календаре.", Modifier.padding(start = 6.dp, top = 8.dp))
            }
            if (schedules.isNotEmpty()) UntimedSchedules(schedules, client, onOpenSchedule)
        }
    }
    // While dayPick is set, the chooser is shown alongside the sheet, and dismissing it clears
    // dayPick. A chosen day updates the stored item with that day and a null time in the device
    // zone. If updateSoon supplies no current item, the lambda returns null instead of a copy.
    dayPick?.let { task ->
        DayChoiceSheet(
            "«${task.title}» — на день",
            today,
            onDismiss = { dayPick = null },
        ) { day ->
            // A null day leaves the task unchanged.
            if (day != null) client.plans.updateSoon(task.id, scope) { cur ->
                cur?.copy(at = PlanWhen.write(day, null, zone), tz = zone.id)
            }
        }
    }
}
