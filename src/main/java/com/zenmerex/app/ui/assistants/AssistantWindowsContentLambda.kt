/*
 * Renders the assistant windows section: one card per window with its label and earliest—latest
 * span, a button that deletes the window with the greatest latest value, and a free-text field
 * whose text is merged into the windows' extra data and sent. When ambient is on, it adds an
 * explanation and ambient rows. For the room wording set it also adds a change-request field. Each
 * send path first sets note to a pending text, then passes the built text, the note and a failure
 * text to launchOk on the given scope and client for entityId. Drafts live in caller-owned
 * MutableState, so they survive recomposition.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.assistants.AssistantWindows
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.Hue

import kotlinx.coroutines.CoroutineScope

/** Окна ассистента: список окон, удаление последнего и отправка пожеланий. */
@Composable
internal fun assistantWindowsContent(
    windows: AssistantWindows,
    label: String,
    ambient: Boolean,
    hue: Hue,
    words: PlaceWindowsWords,
    ambientDraft: MutableState<String>,
    changeRequest: MutableState<String>,
    note: MutableState<String?>,
    scope: CoroutineScope,
    client: HappierClient,
    entityId: String,
) {
    Eyebrow(label)
    Text(words.findsHint, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    // An empty list shows findsNothing instead of cards, and the delete button below is hidden
    // too, because maxByOrNull then returns null.
    if (windows.windows.isEmpty()) {
        Text(words.findsNothing, fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else {
        windows.windows.forEach { w ->
            val span = w.earliest + "—" + w.latest
            Surface(Modifier.fillMaxWidth(), RoundedCornerShape(12.dp),
                MaterialTheme.colorScheme.surface) {
                Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the text column take all the width left in the row.
                    Column(Modifier.weight(1f)) {
                        Text(AssistantWindows.label(w), fontWeight = FontWeight.SemiBold)
                        Text(span, fontSize = 13.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
    // The window to delete is the one with the largest latest; on ties, maxByOrNull keeps the
    // first one in list order.
    val topWindow = windows.windows.maxByOrNull { it.latest }
    if (topWindow != null) {
        val word = languageWord
        OutlinedButton({
            // The note is set before the launch so the pending status shows at once; deleteFailed
            // is passed to launchOk for the failure case.
            note.value = words.deleteSaid
            // Deleting is sent as a replacement: clearWindow empties the chosen window,
            // replaceWindow merges it into windows.extra, and outText turns the result into the
            // text that is sent.
            val chunk = AssistantWindows.replaceWindow(
                windows.extra, AssistantWindows.clearWindow(topWindow))
            launchOk(scope, client, entityId, AssistantWindows.outText(chunk),
                note, words.deleteFailed, doneWord = word)
        }, Modifier.fillMaxWidth().semantics { contentDescription = word(words.delete) }
        ) { Text(words.delete) }
    }
    Spacer(Modifier.height(8.dp))
    Eyebrow(words.ambientLabel)
    OutlinedTextField(
        value = ambientDraft.value,
        onValueChange = { ambientDraft.value = it },
        label = { Text(words.ambientPrompt) },
        modifier = Modifier.fillMaxWidth(), minLines = 2,
        colors = PlaceFieldColors(hue),
    )
    // The value is read once per composition and used both for the semantics description and as
    // doneWord.
    val word = languageWord
    Button(
        {
            note.value = words.sent
            launchOk(scope, client, entityId,
                AssistantWindows.withAmbientExtra(windows.extra, ambientDraft.value),
                note, words.ambientFailed, doneWord = word) { ambientDraft.value = "" }
        },
        Modifier.fillMaxWidth().semantics { contentDescription = word(words.ambientSend) },
        enabled = !ambientDraft.value.trim().isEmpty(),
        colors = ButtonDefaults.buttonColors(containerColor = hue.color),
    ) { Text(words.ambientSend) }
    if (ambient) {
        Spacer(Modifier.height(8.dp))
        Text(words.ambientOn, fontWeight = FontWeight.SemiBold)
        Text(words.ambientExplain, fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Each part returned by ambient(windows, words) gets its own AmbientRow.
        ambient(windows, words).forEach { part -> AmbientRow(part) }
    }
    // This block shows only when locationHint is non-null and non-empty; the field is read-only
    // with an empty onValueChange, and the ?: "" only satisfies the nullable type.
    if (!windows.locationHint.isNullOrEmpty()) {
        Spacer(Modifier.height(8.dp))
        Eyebrow(words.myWordLabel)
        OutlinedTextField(
            value = (windows.locationHint)  ?: "",
            onValueChange = {},
            readOnly = true,
            modifier = Modifier.fillMaxWidth(), minLines = 2,
        )
    }
    // === compares identity, so only the RoomWindowsWords object itself, and only while ambient is
    // true, shows the room change-request block.
    if (words === RoomWindowsWords && ambient) {
        Spacer(Modifier.height(16.dp))
        Eyebrow(roomInterviewTitle)
        Text(roomInterviewHint, fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = changeRequest.value,
            onValueChange = { changeRequest.value = it },
            label = { Text(roomInterviewPrompt) },
            modifier = Modifier.fillMaxWidth(), minLines = 3,
            colors = PlaceFieldColors(hue),
        )
        val word = languageWord
        Button(
            {
                note.value = roomInterviewSent
                // The request is built by roomChangeText and cleared through the trailing lambda,
                // the same way as the ambient draft.
                launchOk(scope, client, entityId,
                    AssistantWindows.roomChangeText(changeRequest.value),
                    note, roomInterviewFailed, doneWord = word) { changeRequest.value = "" }
            },
            Modifier.fillMaxWidth().semantics { contentDescription = word(roomInterviewSend) },
            enabled = !changeRequest.value.trim().isEmpty(),
            colors = ButtonDefaults.buttonColors(containerColor = hue.color),
        ) { Text(roomInterviewSend) }
    }
}
