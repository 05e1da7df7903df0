/*
 * Renders the settings UI for a list of machine models. ModelRow shows a navigation row with the
 * current model's name and, when tapped, opens an adaptive sheet that hosts ModelSettings in list
 * mode. ModelSettings works out which model to show, then draws a picker, a status notice, one
 * ParamRow per visible parameter, a reset action, the caller's extra content and a two-step remove
 * confirmation. Every change leaves through callbacks keyed by model id, and parameter edits go
 * out as a one-key JsonObject patch. The only local state is the sheet's open flag, the
 * remove-confirmation flag and the text-field draft.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.voice.MachineModels
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.ConfirmRemoveGroup
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.SliderRow
import com.zenmerex.app.ui.common.SwitchRow

import kotlin.math.roundToInt

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Настройки моделей ASR/TTS: выбор модели, статус и параметры из
 * [MachineModels.Model.visibleParams]. [onValues] получает патч только
 * изменённого поля, [onReset] сбрасывает параметры модели.
 */
@Composable
fun ModelSettings(
    title: String,
    models: List<MachineModels.Model>,
    selected: String?,
    speaking: String?,
    enabled: Boolean,
    onPick: (String) -> Unit,
    onValues: (String, JsonObject) -> Unit,
    onReset: (String) -> Unit,
    onRemove: (String) -> Unit,
    /** Глагол для подсказки о модели, которая работает, пока выбранная не готова. */
    doing: String = "говорит",
    /** Модели списком строк выбора вместо выпадающего поля. */
    listed: Boolean = false,
    /** Дополнительные настройки модели — между параметрами и удалением. */
    extra: @Composable (MachineModels.Model) -> Unit = {},
) {
    // An empty list draws nothing, and this return also keeps models.first() below from throwing.
    if (models.isEmpty()) return
    // A null or unknown selected id falls back to the first model, so with selected = "x" and no
    // model "x" the first model is shown as chosen.
    val model = models.firstOrNull { it.id == selected } ?: models.first()
    // Name of the model that is currently speaking, or null when speaking is null or matches no
    // model in the list.
    val silent = speaking?.let { id -> models.firstOrNull { it.id == id }?.name }

    // The note appears only when some other model is speaking; if speaking equals the shown
    // model's id, the note is null.
    Group(
        note = silent?.takeIf { speaking != model.id }?.let {
            "Пока «${model.name}» не готова, $doing «$it»."
        },
    ) {
        // In list mode, clicking the row that is already chosen does not call onPick.
        if (listed) {
            models.forEach { m ->
                ChoiceRow(
                    primary = m.name,
                    secondary = m.stateLine,
                    selected = m.id == model.id,
                    enabled = enabled,
                    onClick = { if (m.id != model.id) onPick(m.id) },
                )
            }
        } else {
            // The picker gets no enabled flag, so picks are dropped here while disabled; choosing
            // the current id again is still forwarded.
            PickerRow(
                label = title,
                options = models.map { Option(it.id, it.name, it.stateLine) },
                value = model.id,
                onPicked = { picked -> if (enabled) onPick(picked) },
            )
        }
    }
    // Installing, Failed and Unavailable each show stateLine; any other state shows no notice.
    when (model.state) {
        MachineModels.State.Installing -> Notice(model.stateLine)
        // Retry calls onPick again with the same id, since there is no separate retry callback.
        MachineModels.State.Failed -> Notice(
            model.stateLine,
            true,
            action = "Повторить",
            onAction = { if (enabled) onPick(model.id) },
        )
        MachineModels.State.Unavailable -> Notice(model.stateLine, true)
        else -> Unit
    }

    // Only visible parameters are drawn, and with none the whole group, including the reset
    // action, is hidden.
    val params = model.visibleParams
    if (params.isNotEmpty()) {
        Group("Настройки «${model.name}»") {
            params.forEachIndexed { i, p ->
                if (i > 0) RowDivider(true)
                // When the model stores no value for the key, the parameter default is used; an
                // edit sends a single-key patch such as {"speed": 1.2}.
                ParamRow(p, model.values[p.key] ?: p.default, enabled) { v ->
                    onValues(model.id, JsonObject(mapOf(p.key to v)))
                }
            }
            RowDivider()
            // Resets by model id only; restoring the defaults is up to the caller.
            ActionRow("Сбросить", Icons.Outlined.Refresh, enabled = enabled) {
                onReset(model.id)
            }
        }
    }

    // The extra content is drawn even when the model has no visible parameters.
    extra(model)

    // Removal is offered only for a model that is not the list's first one and is Ready, Failed or
    // Installing, so the first model can never be removed from here.
    if (model.id != models.first().id &&
        model.state in setOf(MachineModels.State.Ready, MachineModels.State.Failed, MachineModels.State.Installing)
    ) {
        // Keyed by model id, so switching models closes a pending confirmation.
        var ask by remember(model.id) { mutableStateOf(false) }
        if (ask) {
            // Both buttons clear the flag, and confirm clears it before calling onRemove.
            ConfirmRemoveGroup(
                title = "Удалить «${model.name}» с компьютера",
                onConfirm = { ask = false; onRemove(model.id) },
                onKeep = { ask = false },
                note = "Модель уйдёт с компьютера; понадобится — скачается снова.",
                action = "Удалить модель?",
            )
        } else Group {
            ActionRow(
                "Удалить «${model.name}» с компьютера",
                Icons.Outlined.DeleteOutline,
                destructive = true,
                enabled = enabled,
            ) { ask = true }
        }
    }
}

/**
 * Строка модели ASR/TTS: навигационная строка с текущей моделью и шторка с
 * [ModelSettings]. [hue] — тон значка сервиса.
 */
@Composable
fun ModelRow(
    title: String,
    icon: ImageVector,
    hue: Hue,
    models: List<MachineModels.Model>,
    selected: String?,
    speaking: String?,
    enabled: Boolean,
    onPick: (String) -> Unit,
    onValues: (String, JsonObject) -> Unit,
    onReset: (String) -> Unit,
    onRemove: (String) -> Unit,
    doing: String = "говорит",
    error: String? = null,
    extra: @Composable (MachineModels.Model) -> Unit = {},
) {
    if (models.isEmpty()) return
    var open by remember { mutableStateOf(false) }
    // Uses the same fallback as ModelSettings, so the row's tail names the model the sheet shows
    // as chosen.
    val model = models.firstOrNull { it.id == selected } ?: models.first()
    // The subtitle shows stateLine only when the model is not Ready and the line is not blank.
    NavRow(
        primary = title,
        secondary = model.stateLine.takeIf { model.state != MachineModels.State.Ready && it.isNotBlank() },
        icon = icon,
        tail = model.name,
        hue = hue,
        onClick = { open = true },
    )
    if (open) {
        AdaptiveSheet(onDismiss = { open = false }) {
            // weight with fill = false lets the column take at most the remaining height without
            // stretching, which gives verticalScroll a bounded height.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 20.dp),
            ) {
                AppText(title, Modifier.padding(horizontal = 4.dp), style = MaterialTheme.typography.titleLarge)
                // Passes listed = true, so title is used only for the heading above, not as a
                // picker label.
                ModelSettings(title, models, selected, speaking, enabled, onPick, onValues, onReset, onRemove, doing, listed = true, extra = extra)
                // The caller's error is shown below all settings.
                error?.let { Notice(it, true) }
            }
        }
    }
}

/** Строка одного параметра модели; вид поля задаёт [MachineModels.Param.kind]. */
@Composable
private fun ParamRow(p: MachineModels.Param, value: JsonPrimitive, enabled: Boolean, onChange: (JsonPrimitive) -> Unit) {
    // A kind other than these four draws nothing.
    when (p.kind) {
        "number" -> {
            // Missing bounds default to a 0..1 range.
            val min = (p.min ?: 0.0).toFloat()
            val max = (p.max ?: 1.0).toFloat()
            val step = p.step?.toFloat()
            // The slider value tries the stored value, then the default, then min.
            SliderRow(
                label = p.label,
                value = (MachineModels.number(value) ?: MachineModels.number(p.default) ?: min.toDouble()).toFloat(),
                range = min..max,
                format = { v -> MachineModels.numberText(p, v.toDouble()) },
                hint = p.hint,
                steps = (if (step != null && step > 0f) ((max - min) / step).roundToInt() - 1 else 0).coerceIn(0, 200),
                enabled = enabled,
                onCommit = { v ->
                    // Привязка к шагу; при целом шаге — целое значение, иначе до тысячных.
                    val snapped = if (step != null && step > 0f) ((v - min) / step).roundToInt() * step + min else v
                    onChange(JsonPrimitive(if ((p.step ?: 0.0) >= 1.0) snapped.roundToInt().toDouble() else (snapped * 1000f).roundToInt() / 1000.0))
                },
            )
        }
        "choice" -> {
            PickerRow(
                label = p.label,
                options = p.options.map { s -> Option(s.first, s.second) },
                value = MachineModels.text(value).orEmpty(),
                hint = p.hint,
                onPicked = { if (enabled) onChange(JsonPrimitive(it)) },
            )
        }
        "bool" -> {
            SwitchRow(
                label = p.label,
                hint = p.hint,
                on = MachineModels.bool(value) ?: false,
                enabled = enabled,
                onChanged = { onChange(JsonPrimitive(it)) },
            )
        }
        "text" -> {
            val start = MachineModels.text(value).orEmpty()
            // Значение уходит только по «Готово» или при потере фокуса, и лишь если изменилось.
            var draft by remember(value) { mutableStateOf(start) }
            // Compose reports focus once when the field first attaches, so without this flag that
            // first unfocused event would commit the draft.
            var wasFocused by remember { mutableStateOf(false) }
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                AppTextField(
                    value = draft,
                    onValueChange = { draft = it.take(p.maxLength ?: 200) },
                    modifier = Modifier.fillMaxWidth().onFocusChanged { focus ->
                        if (wasFocused && !focus.isFocused && draft != start) {
                            // Focus loss sends the draft only if the field had focus before and
                            // the text differs from start.
                            onChange(JsonPrimitive(draft))
                        }
                        wasFocused = focus.isFocused
                    },
                    enabled = enabled,
                    singleLine = true,
                    label = { AppText(p.label) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        if (draft != start) onChange(JsonPrimitive(draft))
                    }),
                )
                AppText(p.hint, Modifier.padding(start = 4.dp, top = 4.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
