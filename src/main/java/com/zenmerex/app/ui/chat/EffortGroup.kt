package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.common.AppChip
import com.zenmerex.app.ui.common.AppSwitchBand
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.SegmentedControl

/** Общий контент «размышления». */
@Composable
fun EffortGroup(models: List<ModelInfo>, currentModel: String?, effort: String?, thinking: Boolean, onEffort: (String?) -> Unit) {
    // Null when currentModel is null or no model has that id, which sends the code to the toggle
    // branch below.
    val m = models.firstOrNull { it.id == currentModel }
    val opt = m?.effortOption

    // A selection row is shown only when the model offers effort choices; otherwise a simple
    // on/off toggle is shown.
    if (opt != null && opt.choices.isNotEmpty()) {
        // Выборный ряд глубины: до пяти вариантов (включая «Авто») — сегмент-контрол,
        // больше — чипы с переносом строк.
        val options = listOf<String?>(null) + opt.choices.map { it.value }
        // A blank effort counts as null, so the null "Авто" option at the head of options is the
        // one selected.
        val selected = effort?.takeIf { it.isNotBlank() }
        // A null or unmatched value falls back to "Авто".
        fun label(v: String?) = opt.choices.firstOrNull { it.value == v }?.let { effortName(it.value, it.name) } ?: "Авто"
        // Four choices plus "Авто" make five options and use the segmented control; five choices
        // make six and switch to chips.
        if (options.size <= 5) {
            Box(Modifier.padding(12.dp)) {
                SegmentedControl(options = options.map { it to label(it) }, selected = selected, onSelect = onEffort)
            }
        } else {
            FlowRow(Modifier.padding(12.dp), Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Selecting this chip sends null, the same value the segmented control uses for
                // "Авто".
                AppChip(selected == null, onClick = { onEffort(null) }) { AppText("Авто") }
                opt.choices.forEach { c ->
                    AppChip(effort == c.value, onClick = { onEffort(c.value) }) { AppText(effortName(c.value, c.name)) }
                }
            }
        }
    } else {
        // The switch labels fall back to fixed text when sw is null.
        val sw = com.zenmerex.app.core.model.reasoningSwitch(m)
        // Без вариантов глубины — простой тумблер: «max» или «none».
        AppSwitchBand(checked = thinking, onCheckedChange = { onEffort(if (it) "max" else "none") },
                      label = { AppText(sw?.onName ?: "Размышления") },
                      caption = { AppText(sw?.summary ?: "") })
    }
}

/**
 * Выбор глубины размышлений через `EffortGroup` и подпись о последней отправке выбора:
 * при ошибке из `onEffort` подпись показывает её текст, иначе — когда выбор вступит в силу.
 */
@Composable
fun TalkThinking(models: List<ModelInfo>, currentModel: String?, effort: String?,
                 onEffort: (String?, (Throwable?) -> Unit) -> Unit) {
    // Stays null, so no caption line is drawn, until the first selection.
    var caption by remember { mutableStateOf<String?>(null) }
    var failed by remember { mutableStateOf(false) }
    // thinking follows the current effort, so the toggle branch appears off only for "none".
    EffortGroup(models, currentModel, effort, effort != "none") { value ->
        failed = false
        // Set before onEffort runs, so the pending text stays visible until the callback reports
        // back.
        caption = "Передаю выбор…"
        onEffort(value) { err ->
            failed = err != null
            // A null err means success: "max" and "Авто" (null) take effect in a new chat, other
            // values from the next reply.
            caption = if (err != null) "Не удалось сменить мышление: ${ErrorText.of(err, "ошибка связи")}. Выберите ещё раз."
            else if (value == "max" || value == null) "Выбрано: ${effortTitle(value)} — включится при следующем запуске чата, закройте разговор и начните новый."
            else "Выбрано: ${effortTitle(value)} — со следующего ответа."
        }
    }
    // The caption uses the error color only after a failed send.
    caption?.let { AppText(it, color = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(bottom = 8.dp)) }
}
