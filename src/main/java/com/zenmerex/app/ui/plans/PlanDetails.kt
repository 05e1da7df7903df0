/*
 * Renders the detail pane for a selected plan entry. PlanDetails serves the user's own items, and
 * ScheduleDetails serves an assistant's job or a work automation. Both share one layout: a
 * centered back bar when the pane is a full page, then a scrolling column capped at 720dp whose
 * bottom padding clears the bottom bar insets. PlanDetails builds on the private Header card and
 * sends every edit, tick, move and delete through PlanItemActions, while ScheduleDetails only
 * displays and hands changes to onSchedule. whenWords turns the item's date, repeat and time span
 * into the one date line both headers show, with the caller's today as the reference day.
 */
package com.zenmerex.app.ui.plans

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.EventNote
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material.icons.outlined.Repeat
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.plans.AssistantPlans
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanTime
import com.zenmerex.app.core.plans.PlanType
import com.zenmerex.app.core.plans.PlanWhen
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.automations.describeSchedule
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.EmptyState
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.InfoRow
import com.zenmerex.app.ui.common.LocalBarInsets
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.SwitchRow
import com.zenmerex.app.ui.common.cardColor
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * The pane for the selected plan item — and, when [onBack] is set, a whole page with a back bar.
 * It leads with the header, shows the reminder, repeat and text, and closes with the actions that
 * belong to the item: move it to notes, delete.
 */
@Composable
fun PlanDetails(
    item: PlanItem?,
    /** Where "сегодня" sits, so relative dates read the way the user thinks of them. */
    today: LocalDate,
    modifier: Modifier = Modifier,
    /** What the rows and buttons do with the item: edit, mark done, move to notes, remove. */
    actions: PlanItemActions,
    /** The page's back arrow; null when the pane sits beside the list. */
    onBack: (() -> Unit)?,
) {
    // The outer column fills the given area so the box below can take all the height the bar
    // leaves through weight(1f).
    Column(modifier.fillMaxSize()) {
        if (onBack != null) {
            // As a full page the pencil in the bar is the edit action, and Header then gets no
            // onEdit, so editing appears only once on screen.
            PageBar(
                title = null,
                onBack = onBack,
                centered = true,
                trailing = {
                    if (item != null) {
                        // The pencil appears only when there is an item; a page with no selection
                        // gets a bare back bar.
                        IconButton({ actions.edit(item) }) {
                            Icon(Icons.Outlined.Edit, "Редактировать")
                        }
                    }
                },
            )
        }

        // TopStart keeps the width-capped column against the left edge on wide screens instead of
        // floating it in the middle.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Order matters: widthIn comes before fillMaxWidth so the column fills only up to
            // 720dp, and scroll comes before padding so the padding scrolls with the rows. The
            // bottom padding is 96dp plus the bar inset, for example 96 + 24 = 120dp, so the last
            // row can scroll above the bottom bar; the top gets 12dp only when no page bar sits
            // above.
            Column(
                Modifier.widthIn(max = 720.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(
                        top = if (onBack != null) 0.dp else 12.dp,
                        bottom = 96.dp + LocalBarInsets.current.bottom,
                    ),
            ) {
                // A null item means nothing is selected in the list beside the pane, so a
                // placeholder points the user to it.
                if (item == null) {
                    EmptyState(
                        Icons.Outlined.EventNote,
                        "Выберите запись слева",
                        "Здесь будут её подробности.",
                        Modifier.padding(top = 8.dp),
                    )
                    // Leaving the column lambda here skips every row below, and from here on item
                    // is smart-cast to non-null.
                    return@Column
                }

                // The header's own Edit pill is wired only in side-pane mode, because the page bar
                // already carries the pencil when onBack is set.
                Header(item, today, onEdit = if (onBack != null) null else { { actions.edit(item) } })

                // Only a one-off task gets the done switch; a repeating task or an event shows
                // none.
                val isTask = item.type == PlanType.Task && item.repeat == null
                Group {
                    if (isTask) {
                        SwitchRow(
                            "Сделано", null, item.done, Icons.Outlined.CheckCircle,
                            tone = Hue.Green, onChange = { actions.done(item, it) },
                        )
                    }
                    // The reminder's chat is resolved to an author through LocalPlanAuthors;
                    // without remind this is null, so the row reads "Никто" with no caption.
                    val reminder = item.remind?.let { LocalPlanAuthors.current.of(it.chat) }
                    NavRow(
                        "Напоминает",
                        caption = reminder?.let {
                            // The event check comes first, so a repeating event still gets the
                            // event caption; a repeating task gets "каждый раз", and any other
                            // item with a reminder gets "в срок".
                            if (item.type == PlanType.Event) "за час и после встречи" else if (item.repeat != null) "каждый раз" else "в срок"
                        },
                        icon = Icons.Outlined.NotificationsNone,
                        value = reminder?.name ?: "Никто",
                        tone = Hue.Amber,
                        onClick = { actions.edit(item) },
                    )
                    // Copying into a local lets the null check smart-cast the value for
                    // repeatWords.
                    val repeat = item.repeat
                    // repeatWords gets the date parsed from item.at, or null when that fails; a
                    // null result also falls back to "Не повторять".
                    NavRow(
                        "Повтор",
                        icon = Icons.Outlined.Repeat,
                        value = if (repeat == null) "Не повторять" else PlanTime.repeatWords(
                            repeat, PlanWhen.parse(item.at)?.date, true,
                        ) ?: "Не повторять",
                        tone = Hue.Green,
                        onClick = { actions.edit(item) },
                    )
                }

                // The text group shows only for non-blank text; an event titles it "Итоги", and
                // any other type leaves it untitled.
                item.text?.takeIf { it.isNotBlank() }?.let { body ->
                    Group(title = if (item.type == PlanType.Event) "Итоги" else null) {
                        // Wrapping in SelectionContainer lets the user select and copy the body
                        // text.
                        SelectionContainer {
                            AppText(
                                body,
                                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                }

                // Moving to notes is offered for tasks only, while delete is shown for every item
                // and styled as destructive.
                Group {
                    if (item.type == PlanType.Task) {
                        ActionRow(
                            "Перенести в заметки",
                            Icons.AutoMirrored.Outlined.StickyNote2,
                            onClick = { actions.toNotes(item) },
                        )
                    }
                    ActionRow(
                        "Удалить", Icons.Outlined.DeleteOutline, destructive = true,
                        onClick = { actions.remove(item) },
                    )
                }
            }
        }
    }
}

// --- Automation pane --------------------------------------------------------------------------

/**
 * The pane for an assistant's scheduled job or a work automation shown among the plans. It is
 * read-only: it shows what will run and when, and sends the user to the schedule to change it.
 * Draws nothing when the item is neither an assistant's job nor a work entry.
 */
@Composable
fun ScheduleDetails(
    item: PlanItem,
    today: LocalDate,
    /** The automation behind the item, when there is one; it adds the repeat, pause state and prompt. */
    automation: HappierClient.Automation?,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)?,
    onSchedule: () -> Unit,
    onChat: (() -> Unit)?,
) {
    // An item may resolve to an assistant entry, a work entry or neither; when both exist, the
    // assistant entry wins for the name, mark and label.
    val assistant = assistantEntryOf(item)
    val work = workEntryOf(item)
    // The name is the assistant's own, else the work agent's title from AgentKind, else "Работа";
    // with neither entry the bare return leaves before anything is emitted, so the pane draws
    // nothing.
    val personName = assistant?.assistant?.name ?: (work ?: return).let {
        AgentKind.of(it.automation.agent)?.title ?: "Работа"
    }

    Column(modifier.fillMaxSize()) {
        if (onBack != null) {
            // An assistant's job isn't marked done or deleted here, so the bar has no trailing actions.
            PageBar(title = null, onBack = onBack, centered = true)
        }

        // This repeats PlanDetails' box and column modifiers, so both panes line up and scroll the
        // same way; a change to one should be made in the other as well.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Column(
                Modifier.widthIn(max = 720.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(
                        top = if (onBack != null) 0.dp else 12.dp,
                        bottom = 96.dp + LocalBarInsets.current.bottom,
                    ),
            ) {
                CardSurface(Modifier.fillMaxWidth().padding(top = 4.dp)) {
                    Column(Modifier.padding(horizontal = 18.dp, vertical = 16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The early return above guarantees at least one entry, so exactly one
                            // mark is drawn.
                            when {
                                assistant != null -> AssistantMark(assistant, 22.dp)
                                work != null -> WorkMark(work, 22.dp)
                            }
                            Spacer(Modifier.width(8.dp))
                            AppText(
                                when (assistant?.kind) {
                                    AssistantPlans.Kind.Alarm -> "Будильник ассистента"
                                    AssistantPlans.Kind.Night -> "Ночная работа ассистента"
                                    AssistantPlans.Kind.Schedule -> "Расписание ассистента"
                                    null -> "Расписание"
                                },
                                Modifier.weight(1f),
                                color = assistantInk(),
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                        AppText(
                            item.title,
                            Modifier.padding(top = 6.dp),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        // The date line comes from the same whenWords as Header, so both headers
                        // describe time identically.
                        AppText(
                            whenWords(item, today),
                            Modifier.padding(top = 4.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        // Shown when the assistant's job waits for another one to finish.
                        assistant?.waitsFor?.let {
                            // The name of the job being waited for is shown inside «» quotes.
                            AppText(
                                "Подождёт, пока закончится «$it»",
                                Modifier.padding(top = 4.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }

                // Only the owner row is always present; the repeat and pause rows need the
                // automation, and "На паузе" appears only when it is disabled.
                Group {
                    InfoRow("Чьё", personName)
                    if (automation != null) {
                        InfoRow("Повтор", describeSchedule(automation.schedule))
                    }
                    if (automation != null && !automation.enabled) {
                        InfoRow("Сейчас", "На паузе")
                    }
                }

                // The prompt group appears only when an automation has a non-blank prompt.
                automation?.prompt?.takeIf { it.isNotBlank() }?.let {
                    Group(title = "Что сделает") {
                        SelectionContainer {
                            AppText(
                                it,
                                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                }

                Group(
                    footer = "Это дело ассистента: здесь его видно, а меняется оно в его расписании.",
                ) {
                    // The label changes with whether the automation is known, but both versions
                    // call onSchedule.
                    NavRow(
                        if (automation != null) "Изменить расписание" else "Запланировано у ассистента",
                        icon = Icons.Outlined.Repeat,
                        tone = Hue.Violet,
                        onClick = onSchedule,
                    )
                    // The chat row appears only when the caller supplies onChat.
                    onChat?.let {
                        NavRow("Открыть чат", icon = Icons.AutoMirrored.Outlined.Chat, tone = Hue.Blue, onClick = it)
                    }
                }
            }
        }
    }
}

/**
 * The header card: the kind in its color, the title, when it is and who made it; an event that has
 * ended gets a "прошло" note, a finished task a "сделано" one.
 */
@Composable
private fun Header(item: PlanItem, today: LocalDate, onEdit: (() -> Unit)?) {
    val event = item.type == PlanType.Event
    // The end time is checked, falling back to the start; a repeating item never counts as ended,
    // and an unparsable time gives false. With a clock time, the instant in the system zone is
    // compared to now, so an event that ended two hours ago today is ended. Without a time only
    // the day counts, so a same-day event stays unended until tomorrow.
    val ended = PlanWhen.parse(item.end ?: item.at)?.let { whenItEnds ->
        if (item.repeat != null) false
        else whenItEnds.time?.let { whenItEnds.date.atTime(it).atZone(ZoneId.systemDefault()).toInstant() < Instant.now() }
            ?: whenItEnds.date.isBefore(today)
    } ?: false
    // An event uses its own hue as accent; a task uses the theme's primary color.
    val accent = if (event) eventHue(item).color() else MaterialTheme.colorScheme.primary
    // Only an event wears a tint of its hue, so the two kinds read as different things at a glance.
    CardSurface(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        color = if (event) lerp(cardColor(), accent, 0.14f) else cardColor(),
    ) {
    Column(Modifier.padding(horizontal = 18.dp, vertical = 16.dp)) {
        // The Edit button shows only when the caller passes an edit action.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon is decorative, with no content description, because the label beside it
            // already names the kind.
            Icon(if (event) Icons.Outlined.Event else Icons.Outlined.TaskAlt, null, Modifier.size(18.dp), tint = accent)
            Spacer(Modifier.width(6.dp))
            // The notes are joined with " · ": "прошло" only for an ended event and "сделано" only
            // for a done non-event, so a finished task reads as its type title followed by " ·
            // сделано".
            AppText(
                listOfNotNull(
                    item.type.title,
                    if (ended && event) "прошло" else null,
                    if (item.done && !event) "сделано" else null,
                ).joinToString(" · "),
                Modifier.weight(1f),
                color = accent,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge,
            )
            onEdit?.let {
                PillButton(
                    "Изменить",
                    it,
                    kind = ButtonKind.Secondary,
                    size = ButtonSize.Small,
                    icon = Icons.Outlined.Edit,
                )
            }
        }
        AppText(item.title, Modifier.padding(top = 6.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        AppText(
            whenWords(item, today), Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge,
        )
        // The authorship line below the date gets the same today, presumably so its relative dates
        // match the header.
        PlanAuthorship(item, today, Modifier.padding(top = 10.dp))
    }
    }
}

/**
 * Says when the item is: the repeat in words, or the day relative to [today], followed by the time
 * span from [PlanTime.span]; the first letter is capitalized.
 */
private fun whenWords(item: PlanItem, today: LocalDate): String {
    // An item whose start is missing or fails to parse gets "Без даты", and no span is looked up.
    val start = PlanWhen.parse(item.at) ?: return "Без даты"
    // The plain dash in the span is widened with spaces, so "09:00–10:00" becomes "09:00 — 10:00".
    val span = PlanTime.span(item)?.replace("–", " — ")
    // A repeating item reads as its repeat words followed by " в " and the span; otherwise the day
    // relative to today is followed by ", " and the span. With no span, nothing is appended in
    // either case.
    val words = item.repeat?.let { PlanTime.repeatWords(it, start.date) + (span?.let { s -> " в $s" } ?: "") }
        ?: (PlanTime.dayWords(start.date, today) + (span?.let { s -> ", $s" } ?: ""))
    // Only the first character is uppercased, so the rest of the phrase keeps its case.
    return words.replaceFirstChar { it.uppercase() }
}
