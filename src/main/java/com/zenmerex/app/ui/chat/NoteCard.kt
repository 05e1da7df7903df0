/*
 * Renders chat notes as Compose UI. NoteCard wraps any content in a rounded card with a capped
 * width. RejectedAnswerView shows a rejected agent answer and its reason inside such a card,
 * placed under an info note. NoteGroupView draws a group as one heading note with each member note
 * nested inside it.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.cardColor

/**
 * Adds 6 dp of space above the card and caps its width at MessageWidths.card; the background comes
 * from cardColor().
 */
@Composable
fun NoteCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier
            .padding(top = 6.dp)
            .widthIn(max = MessageWidths.card),
        shape = RoundedCornerShape(14.dp),
        color = cardColor(),
    ) { content() }
}

/**
 * A rejected answer as an info note: the rejected text and the reason, both selectable.
 */
@Composable
fun RejectedAnswerView(item: ChatItem.AgentText, rejection: ChatItem.Rejection) {
    // The muted color is read once and reused for both labels and for the rejected text.
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    // The heading note reuses item.key, so it carries the agent text's key rather than a new one.
    NoteView(
        ChatItem.Note(item.key, "Сообщение отклонено", ChatItem.Note.Kind.Info),
        icon = Icons.Outlined.Block,
    ) {
        NoteCard {
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                AppText(
                    "Что было",
                    color = muted,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The rejected text is rendered as markdown in its own SelectionContainer, so a
                // selection here cannot extend into the reason below.
                SelectionContainer {
                    ChatMarkdown(
                        item.text,
                        chatMarkdownColors(text = muted),
                        chatMarkdownTypography(),
                    )
                }
                AppText(
                    "Почему отклонено",
                    color = muted,
                    style = MaterialTheme.typography.labelMedium,
                )
                SelectionContainer {
                    // The reason is shown as plain text, not parsed as markdown.
                    AppText(rejection.why, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/** A group of notes shown as one note, titled by the group and styled after its first note. */
@Composable
fun NoteGroupView(
    group: ChatItem.NoteGroup,
    shown: (ChatItem.Note) -> ChatItem.Note = { it },
    onAction: (ChatItem.Note) -> () -> Unit,
) {
    // first() throws NoSuchElementException when notes is empty, so every group passed in needs at
    // least one note.
    val first = group.notes.first()
    NoteView(ChatItem.Note(group.key, group.title, first.kind, source = first.source)) {
        // Each note is passed through shown before display, but onAction still receives the
        // original, unmapped note.
        group.notes.forEach { note -> NoteView(shown(note), onAction(note)) {} }
    }
}
