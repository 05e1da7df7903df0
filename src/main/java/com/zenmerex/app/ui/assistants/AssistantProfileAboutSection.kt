/*
 * Renders the description part of an assistant profile: a header row with a title, a copy button
 * and an optional edit button, followed by a body chosen from the paragraph list. The copied and
 * expanded flags are MutableState objects owned by the caller, and this code only writes them.
 * Copying sets the copied flag, which switches the copy icon's tint and spoken label.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.TextSkeleton

// Description block of the AssistantProfile screen: the header with its copy and edit
// buttons, followed by the loading, empty or expandable text state.
@Composable
internal fun ColumnScope.AboutSection(
    about: List<String>?,
    clipboardManager: ClipboardManager,
    editAboutAction: (() -> Unit)?,
    isAboutCopied: MutableState<Boolean>,
    isAboutExpanded: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppText(
            text = "Описание",
            modifier = Modifier.weight(1f),
            color = portraitText,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Disabled while the list is null or empty, so copying is only offered when there is text
        // to copy.
        IconButton(
            onClick = { copyAbout(clipboardManager, about, isAboutCopied) },
            modifier = Modifier.size(48.dp),
            enabled = about.orEmpty().isNotEmpty(),
        ) {
            Icon(
                imageVector = Icons.Outlined.ContentCopy,
                contentDescription = if (isAboutCopied.value) "Описание скопировано" else "Копировать описание",
                modifier = Modifier.size(20.dp),
                tint = if (isAboutCopied.value) portraitText else portraitQuiet,
            )
        }
        // A null action hides the edit button entirely instead of showing it disabled.
        if (editAboutAction != null) {
            IconButton(
                onClick = editAboutAction,
                modifier = Modifier.size(48.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Edit,
                    contentDescription = "Редактировать описание",
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }

    // A null list means the text is still loading and shows a skeleton. An empty list means it
    // loaded but was never written. Anything else is shown as paragraphs.
    if (about == null) {
        TextSkeleton(
            contentDescription = "Описание загружается",
            modifier = Modifier.padding(top = 8.dp),
        )
    } else if (about.isEmpty()) {
        AppText(
            text = "Описание не написано.",
            modifier = Modifier.padding(top = 8.dp),
            color = portraitQuiet,
            fontSize = 14.sp,
        )
    } else {
        // AboutText reports each expand or collapse through the callback, which writes the new
        // value back into the caller's state.
        AboutText(
            paragraphs = about,
            expanded = isAboutExpanded.value,
            onExpandedChange = { isAboutExpanded.value = it },
        )
    }
}

private fun copyAbout(
    clipboardManager: ClipboardManager,
    about: List<String>?,
    isAboutCopied: MutableState<Boolean>,
) {
    // Paragraphs are joined with a blank line between them, so ["A", "B"] is copied as "A\n\nB".
    clipboardManager.setText(AnnotatedString((about.orEmpty()).joinToString("\n\n")))
    // Nothing in this section resets the flag, so the copied icon stays until the caller clears
    // it.
    isAboutCopied.value = true
}
