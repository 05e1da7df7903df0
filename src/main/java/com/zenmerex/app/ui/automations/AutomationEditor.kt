/*
 * Edits one schedule in local Compose state: name, prompt, a ScheduleForm and a separate time
 * text. Starting values come from the existing automation when there is one, otherwise from the
 * prefill; the form comes from target.form first. Each recomposition re-parses the time text and
 * recomputes whether saving is allowed, but the parsed time reaches the form only inside save.
 * Save calls saveAutomation in a coroutine, then calls onSaved or shows the error under the
 * fields, and busy keeps the button disabled until the request ends.
 */
package com.zenmerex.app.ui.automations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.common.AppChip
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.PillButton
import kotlinx.coroutines.launch

/**
 * The chips list Monday first, but the stored day numbers put Sunday at 0, which is the same
 * numbering describeSchedule uses to index its weekday names.
 */
private val DAYS = listOf(1 to "пн", 2 to "вт", 3 to "ср", 4 to "чт", 5 to "пт", 6 to "сб", 0 to "вс")

/**
 * Редактор расписания: имя, задание и когда запускать. Новое расписание привязано к чату,
 * компьютеру и папке из [EditTarget.prefill]; существующее сохраняет свои.
 */
@Composable
fun AutomationEditor(
    client: HappierClient,
    target: EditTarget,
    onClose: (() -> Unit)? = null,
    onSaved: () -> Unit,
    onBack: () -> Unit = onClose ?: {},
) {
    val existing = target.existing
    val prefill = target.prefill
    // remember has no key, so these values are read from target only on first composition, and a
    // different target passed later leaves the fields unchanged.
    var name by remember { mutableStateOf(existing?.name ?: prefill.name) }
    var prompt by remember { mutableStateOf(existing?.prompt ?: prefill.prompt) }
    // The form comes from an explicit target.form first, then from the existing schedule converted
    // by ScheduleForm.from, then from a default form.
    var form by remember { mutableStateOf(target.form ?: existing?.schedule?.let(ScheduleForm::from) ?: ScheduleForm()) }
    // The text is zero-padded from the form, so hour 9 and minute 5 give "09:05". After this, the
    // text field holds the time being edited, not form.hour and form.minute.
    var time by remember { mutableStateOf("%02d:%02d".format(form.hour, form.minute)) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    BackHandler(onBack = onBack)

    // «9:05» → 9 ч 5 мин; иначе null.
    val parsed = Regex("""^(\d{1,2}):(\d{2})$""").find(time.trim())?.destructured
        ?.let { (h, m) -> (h.toInt() to m.toInt()).takeIf { it.first in 0..23 && it.second in 0..59 } }
    // Only these three repeats show and need the time field, so Hours, Manual and Cron can save
    // even with an invalid time text.
    val timed = form.repeat in setOf(Repeat.Daily, Repeat.Weekdays, Repeat.Weekly)
    val ready = name.isNotBlank() && prompt.isNotBlank() && (!timed || parsed != null) &&
        (form.repeat != Repeat.Cron || form.cron.isNotBlank())

    fun save() {
        // For a timed repeat, "9:05" gives the saved form hour 9 and minute 5. Other repeats save
        // the form unchanged.
        val f = if (timed && parsed != null) form.copy(hour = parsed.first, minute = parsed.second) else form
        busy = true
        scope.launch {
            runCatching {
                // An existing automation keeps its own enabled flag, agent, computer, folder and
                // chat. A new one is enabled and takes these from the prefill, with the agent
                // reduced to its id.
                client.saveAutomation(
                    existing, name.trim(), prompt.trim(), f.toSchedule(), existing?.enabled ?: true,
                    existing?.agent ?: prefill.agent?.id, existing?.machineId ?: prefill.machineId,
                    existing?.directory ?: prefill.directory, existing?.existingSessionId ?: prefill.targetSessionId,
                )
            }.onSuccess { onSaved() }.onFailure { error = ErrorText.of(it, "Не сохранилось") }
            // busy is reset inside the coroutine after either outcome, so the button stays
            // disabled for the whole request.
            busy = false
        }
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().imePadding()) {
            PageBar(if (existing == null) "Новое расписание" else "Расписание", onClose = onBack, modal = true)
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                AppTextField(name, { name = it }, Modifier.fillMaxWidth(), singleLine = true, label = { AppText("Название") })
                AppTextField(prompt, { prompt = it }, Modifier.fillMaxWidth(), minLines = 3, label = { AppText("Что сделать") })
                AppText("Когда", style = MaterialTheme.typography.titleSmall)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip changes only form.repeat, so a day, interval or cron entered earlier
                    // is still there after switching back.
                    Repeat.entries.forEach { r -> AppChip(form.repeat == r, { form = form.copy(repeat = r) }, { AppText(r.title) }) }
                }
                if (timed) AppTextField(time, { time = it }, Modifier.fillMaxWidth(), singleLine = true, isError = parsed == null, label = { AppText("Время, чч:мм") })
                if (form.repeat == Repeat.Weekly) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    DAYS.forEach { (d, w) -> AppChip(form.day == d, { form = form.copy(day = d) }, { AppText(w) }) }
                }
                if (form.repeat == Repeat.Hours) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    HOURS.forEach { h -> AppChip(form.everyHours == h, { form = form.copy(everyHours = h) }, { AppText("$h ч") }) }
                }
                if (form.repeat == Repeat.Cron) AppTextField(form.cron, { form = form.copy(cron = it) }, Modifier.fillMaxWidth(), singleLine = true, label = { AppText("Cron") })
                error?.let { AppText(it, color = MaterialTheme.colorScheme.error) }
                PillButton("Сохранить", { save() }, Modifier.fillMaxWidth(), enabled = ready && !busy)
            }
        }
    }
}
