/*
 * Renders two chat UI pieces. One is a note group, where each note is indented, first passed
 * through the caller's noteFor mapping, and paired with a click handler built for it by
 * onNoteClick. The other is a card telling the user that permission requests are no longer
 * awaited. The card joins one text line per request, then shows a fixed title, a status line
 * chosen by machineOnline, and those request lines clipped to three.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.ChatNormalizer
import com.zenmerex.app.core.model.PermissionRequest
import com.zenmerex.app.core.model.QuestionSummary

@Composable
fun NoteGroupView(
    group: ChatItem.NoteGroup,
    noteFor: (ChatItem.Note) -> ChatItem.Note,
    onNoteClick: (ChatItem.Note) -> () -> Unit,
) {
    Column(modifier = Modifier.padding(top = 2.dp)) {
        group.notes.forEach { note ->
            Box(modifier = Modifier.padding(start = 12.dp)) {
                // onNoteClick(note) runs during composition and returns the handler, so it runs
                // again on every recomposition rather than on the click itself.
                NoteView(noteFor(note), onNoteClick(note))
            }
        }
    }
}

@Composable
fun AbandonedRequestsCard(requests: List<PermissionRequest>, machineOnline: Boolean) {
    // Одна строка на запрос: вопрос или инструмент с первой строкой описания.
    val lines = requests.joinToString("\n") { req ->
        if (QuestionSummary.isTool(req.tool)) {
            "Вопрос"
        } else {
            // Question-style tools are excluded above and shown as a plain label; every other tool
            // is described as a pair of name-like and detail parts.
            val d = ChatNormalizer.describeTool(req.tool, req.arguments)
            // Null parts are dropped before joining, and only the detail's first line is kept; for
            // example, the pair ("Bash", "ls\npwd") becomes "Bash: ls", and a pair of two nulls
            // becomes an empty line.
            listOfNotNull(d.first, d.second?.lineSequence()?.firstOrNull()).joinToString(": ")
        }
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The icon has a null contentDescription, so accessibility services treat it as
            // decorative.
            Icon(Icons.Outlined.Link, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Column {
                Text(
                    "Запрос больше не ждёт ответа",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // The online flag picks the wording: true reports the request as resolved on the
                // PC, and false reports it as cancelled because the PC is unreachable.
                Text(
                    "На стороне Claude Code запрос уже завершён: " + (if (machineOnline) "решён на ПК" else "отменён (ПК недоступен)") + ".",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Since each request is one line, at most three requests stay visible, and any
                // later ones end in an ellipsis.
                Text(
                    text = lines,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
