package com.zenmerex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.search.ChatSearch
import com.zenmerex.app.core.search.SearchWords
import com.zenmerex.app.ui.common.AppText

/** The Markdown change a formatting chord makes (Ctrl/⌘ + B, I, E, Shift+X), or null for any other key. */
fun formattingShortcut(ev: KeyEvent): ((TextFieldValue) -> TextFieldValue)? {
    if (ev.type != KeyEventType.KeyDown || !(ev.isCtrlPressed || ev.isMetaPressed)) return null
    val format = when {
        ev.key == Key.B && !ev.isShiftPressed -> MdFormat.Bold
        ev.key == Key.I && !ev.isShiftPressed -> MdFormat.Italic
        ev.key == Key.E && !ev.isShiftPressed -> MdFormat.Code
        ev.key == Key.X && ev.isShiftPressed -> MdFormat.Strike
        else -> return null
    }
    return { MarkdownInput.toggle(it, format) }
}

@Composable
fun RetryLabel() = AppText("Повторить")

@Composable
fun GoOnLabel() = AppText("Искать дальше")

@Composable
fun ShareLabel() = AppText("Поделиться")

@Composable
fun SaveLabel() = AppText("Сохранить")

@Composable
fun CopyLabel() = AppText("Копировать")

/** What the navigator shows of a hit's message: whether the agent wrote it, its subject line and when. */
class NavFragment(val isAgent: Boolean, val subject: String, val at: Long)

/** A hit as the navigator lists it: an agent's or another member's message, under the sender's name when it has one. */
val ChatSearch.Hit.fragment: NavFragment get() = NavFragment(!mine, if (mine) "" else fromName.orEmpty(), at)

/** The found passage of a hit. */
val ChatSearch.Hit.source: SearchWords.Snippet get() = snippet

/** The passage with its matches highlighted. */
@Composable
fun SearchWords.Snippet.styled(): AnnotatedString = highlightMarks(text, marks, highlightStyle())

/** The navigator's empty result. */
@Composable
fun EmptyState() = AppText(
    "Ничего не нашлось",
    Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 16.dp),
    style = MaterialTheme.typography.bodyMedium,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
)

/** One hit of the navigator: who said it and when, and the found passage; a tap jumps to it. */
@Composable
fun NavHit(
    date: String,
    dateContentDescription: String,
    subject: String,
    subjectColor: Color,
    source: AnnotatedString,
    agentTextStyle: Boolean,
    onClick: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppText(
                subject, Modifier.weight(1f), color = subjectColor, style = MaterialTheme.typography.labelLarge,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            AppText(
                date, Modifier.semantics { contentDescription = dateContentDescription },
                style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        AppText(
            source, style = MaterialTheme.typography.bodyMedium, maxLines = 3, overflow = TextOverflow.Ellipsis,
            color = if (agentTextStyle) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
