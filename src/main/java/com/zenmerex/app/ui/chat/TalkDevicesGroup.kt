/*
 * Renders a sound settings group with a microphone picker and a speaker picker for a
 * TalkDeviceChoice. A LaunchedEffect keyed on choice lists the devices on the IO dispatcher into
 * remembered state, which the content composable reads to build each picker's options. The
 * selected input and output live in local state seeded from choice. A pick writes that state first
 * and then calls choice.setInput or setOutput. The group's subtitle is a device note when one
 * applies, and otherwise a fixed text chosen by echoOn.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.RowDivider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * echoOn being null or true gives the same fallback subtitle; only false picks the other one.
 */
@Composable
internal fun TalkDevicesGroup(
    choice: TalkDeviceChoice,
    echoOn: Boolean?,
) {
    // These states are not keyed on choice, so after choice changes the old lists stay visible
    // until the relaunched effect replaces them.
    val inputs =
        remember {
            mutableStateOf<List<String>>(emptyList())
        }
    val outputs =
        remember {
            mutableStateOf<List<String>>(emptyList())
        }
    val systemInput =
        remember {
            mutableStateOf<String?>(null)
        }
    // A new choice cancels any listing still running and starts again.
    LaunchedEffect(choice) {
        // Lists the devices off the main thread.
        withContext(
            Dispatchers.IO,
        ) {
            // Each list stays empty until its call returns, so the pickers first show only the
            // system head.
            inputs.value = choice.devices.inputs()
            outputs.value = choice.devices.outputs()
            systemInput.value =
                choice.devices.systemInput()
        }
    }
    // This is seeded from choice and is reset when choice changes, like the device
    // lists.
    val input =
        remember(choice) {
            mutableStateOf(
                choice.input,
            )
        }
    val output =
        remember(choice) {
            mutableStateOf(
                choice.output,
            )
        }
    // The chosen mic's note wins; with no mic chosen and no system mic known,
    // the first discovered mic that has a note is shown.
    val note =
        talkDevicesInput(
            input,
        )?.let(
            choice.devices::inputNote,
        )
            ?: if (talkDevicesInput(input) == null && talkDevicesSystemInput(systemInput) == null) {
                // Example: no mic is chosen, no system mic is known, and inputs is ["A","B"] with
                // a note only for B; B's note becomes the subtitle.
                talkDevicesInputs(inputs).firstNotNullOfOrNull(choice.devices::inputNote)
            } else {
                null
            }
    Group(
        "Звук",
        note ?: if (echoOn == false) "Эхоподавление на этом компьютере не запустилось — говорите в наушниках, иначе ассистент может услышать сам себя." else "Без наушников ассистент не слышит сам себя: эхо его голоса убирается из микрофона.",
    ) {
        talkDevicesGroupContent(
            choice = choice,
            inputs = inputs,
            input = input,
            systemInput = systemInput,
            outputs = outputs,
            output = output,
        )
    }
}

/**
 * Reading value here, inside composition, makes the caller recompose when the state changes.
 */
private fun talkDevicesInputs(state: MutableState<List<String>>): List<String> = state.value

private fun talkDevicesOutputs(state: MutableState<List<String>>): List<String> = state.value

private fun talkDevicesSystemInput(state: MutableState<String?>): String? = state.value

private fun talkDevicesInput(state: MutableState<String?>): String? = state.value

private fun talkDevicesOutput(state: MutableState<String?>): String? = state.value

/**
 * The option list of a device picker: a "follow the system" head, naming [systemInput] when it is known,
 * then the [defaults], each marked when [inputNote] has a note for it, and finally the [selection] when
 * it is no longer among the [defaults].
 */
private fun talkDevicesGroupOptions(
    defaults: List<String>,
    selection: String?,
    systemInput: String? = null,
    inputNote: (String) -> String? =
        ::talkDevicesOptionLabel,
): List<Option<String?>> {
    // The null value stands for following the system; its subtitle names the system device only
    // when one is known.
    val head =
        Option<String?>(
            null,
            "Как в системе",
            systemInput?.let { "Сейчас: $it" },
        )
    // Only whether inputNote returns non-null matters; its text is replaced by one fixed warning.
    val known = defaults.map { Option<String?>(it, it, inputNote(it)?.let { "Музыка в наушниках станет хуже" }) }
    // Example: a selection of "X" with defaults ["A"] appends an "X" entry marked as not
    // connected, while a null selection adds nothing.
    val vanished =
        selection
            ?.takeIf { it !in defaults }
            ?.let { Option<String?>(it, it, "Не подключено — пока звучит системное") }
    return listOf(head) + known + listOfNotNull(vanished)
}

@Composable
private fun ColumnScope.talkDevicesGroupContent(
    choice: TalkDeviceChoice,
    inputs: MutableState<List<String>>,
    input: MutableState<String?>,
    systemInput: MutableState<String?>,
    outputs: MutableState<List<String>>,
    output: MutableState<String?>,
) {
    // Only the microphone picker passes systemInput and inputNote; the speaker picker falls back
    // to no head name and no marks.
    PickerRow(
        "Микрофон",
        talkDevicesGroupOptions(
            defaults = talkDevicesInputs(inputs),
            selection = talkDevicesInput(input),
            systemInput = talkDevicesSystemInput(systemInput),
            inputNote = choice.devices::inputNote,
        ),
        current = talkDevicesInput(input),
        onChange = { talkDevicesInputChanged(choice, input, it) },
    )
    RowDivider()
    PickerRow(
        "Динамики",
        talkDevicesGroupOptions(
            defaults = talkDevicesOutputs(outputs),
            selection = talkDevicesOutput(output),
        ),
        current = talkDevicesOutput(output),
        onChange = { talkDevicesOutputChanged(choice, output, it) },
    )
}

/** The default note of a device: none. */
private fun talkDevicesOptionLabel(name: String): String? = null

private fun setInputState(state: MutableState<String?>, value: String?) { state.value = value }

private fun setOutputState(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * Local state is set before choice is told, so the picker shows the new pick at once.
 */
private fun talkDevicesInputChanged(choice: TalkDeviceChoice, input: MutableState<String?>, it: String?) {
    setInputState(input, it)
    choice.setInput(it)
}

/**
 * Same order as the input handler: local state first, then choice.setOutput.
 */
private fun talkDevicesOutputChanged(choice: TalkDeviceChoice, output: MutableState<String?>, it: String?) {
    setOutputState(output, it)
    choice.setOutput(it)
}
