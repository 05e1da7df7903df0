/*
 * Wraps Compose state access and the copy row for the rights page: each reader returns the current
 * value of its State, and each writer assigns a new value. The copy row places a labelled button
 * next to the text, and the button puts that text on the clipboard.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.ui.common.ActionItemRow
import com.zenmerex.app.ui.common.RowActionButton
import kotlinx.serialization.json.JsonObject

// This part of the rights page holds small helpers: readers for observed state values,
// setters for mutable state, and the copy action row used in the issue sheet.

private fun readJsonState(state: State<JsonObject>): JsonObject {
    // Reading value during composition subscribes the calling composable, so it recomposes when
    // this state changes.
    return state.value
}

private fun readSessionsState(state: State<Map<String, SessionInfo>>): Map<String, SessionInfo> {
    return state.value
}

private fun readMachinesState(state: State<Map<String, MachineInfo>>): Map<String, MachineInfo> {
    return state.value
}

private fun readPeopleProfileState(state: State<People.Profile>): People.Profile {
    return state.value
}

private fun readIntentTextsState(state: State<Map<String, String>>): Map<String, String> {
    return state.value
}

/**
 * Assigning value notifies every composable that read this state, so screens showing the selected
 * issue update.
 */
private fun writeSelectedIssue(state: MutableState<RightsIssue?>, issue: RightsIssue) {
    state.value = issue
}

private fun readSessionsForPlaceState(state: State<Map<String, SessionInfo>>): Map<String, SessionInfo> {
    return state.value
}

private fun writeQuestionText(state: MutableState<String>, value: String) {
    state.value = value
}

@Composable
internal fun ColumnScope.CopyActionItem(text: String, clipboard: ClipboardManager) {
    ActionItemRow(
        text = text,
        action = {
            RowActionButton(
                text = "Копировать",
                onClick = remember(clipboard, text) { { clipboard.setText(AnnotatedString(text)) } }
            )
        }
    )
}
