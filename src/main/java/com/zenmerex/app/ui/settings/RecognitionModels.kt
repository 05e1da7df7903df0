/*
 * Shows a machine's speech-recognition model controls. RecognitionModelRow owns the busy and error
 * state, runs each pick, parameter, reset or remove request through MachineStt in a coroutine, and
 * hands the returned status back through onStatus. RecognitionModelSettings draws the same
 * controls, but its caller supplies that state and the callbacks.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.MachineStt
import com.zenmerex.app.ui.chat.ModelRow
import com.zenmerex.app.ui.chat.ModelSettings
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.Notice
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Recognition-model row for a machine; shows nothing while the machine reports no models. */
@Composable
fun RecognitionModelRow(
    client: HappierClient,
    machineId: String,
    status: MachineStt.Status,
    onStatus: (MachineStt.Status) -> Unit,
) {
    // With an empty model list the function returns before creating any state, so nothing is
    // drawn.
    when {
        status.models.isEmpty() -> return
    }
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Sets busy and clears the old error at once, then runs the request. A returned status goes to
    // onStatus. A failure stores a message, using the given fallback text. busy is reset after
    // either outcome, because runCatching catches the failure.
    val change = remember(scope, onStatus) { { call: suspend () -> MachineStt.Status ->
        busy.value = true
        error.value = null
        scope.launch {
            runCatching { call() }
                .onSuccess(onStatus)
                .onFailure { e -> error.value = ErrorText.of(e, "Не удалось изменить модель распознавания") }
            busy.value = false
        }
        // Returns Unit rather than the launched Job, so every callback built on change returns
        // Unit.
        Unit
    } }
    // Each callback is rebuilt when change, client or machineId changes, so it never keeps an old
    // machine id.
    val onPick = remember(change, client, machineId) { { m: String -> change { MachineStt.setModel(client, machineId, m) } } }
    val onValues = remember(change, client, machineId) { { m: String, v: JsonObject -> change { MachineStt.setModelParams(client, machineId, m, v) } } }
    // Reset sends no values (null) and sets reset = true.
    val onReset = remember(change, client, machineId) { { m: String -> change { MachineStt.setModelParams(client, machineId, m, null, reset = true) } } }
    val onRemove = remember(change, client, machineId) { { m: String -> change { MachineStt.removeModel(client, machineId, m) } } }
    // Passes !busy.value as the enabled flag.
    ModelRow("Модель распознавания", Icons.Outlined.Tune, Hue.Violet, status.models, status.selectedModel, status.recognisingModel, !busy.value, onPick, onValues, onReset, onRemove, doing = "распознаёт", error = error.value)
}

/** Bare recognition-model controls: the caller supplies the machine status, busy flag, error
 *  text and the pick/values/reset/remove callbacks directly. */
@Composable
fun RecognitionModelSettings(
    status: MachineStt.Status,
    busy: Boolean,
    error: String?,
    onPick: (String) -> Unit,
    onValues: (String, JsonObject) -> Unit,
    onReset: (String) -> Unit,
    onRemove: (String) -> Unit,
) {
    ModelSettings(
        "Модель распознавания", status.models, status.selectedModel, status.recognisingModel,
        enabled = !busy, onPick = onPick, onValues = onValues, onReset = onReset, onRemove = onRemove,
        doing = "распознаёт",
    )
    // The error notice appears below the controls only when error is non-null.
    if (error != null) Notice(error, isError = true)
}
