/*
 * Renders a note draft as an editable column of blocks, and supplies the formatting toolbars that
 * drive it. NoteEditor walks draft.parts in order and draws each part by its kind: a text field, a
 * picture with a caption field, or an upload placeholder. Each edit shown here changes the draft
 * first and calls onChange afterwards, and a focused text field records its part in draft.focused.
 * NoteToolbar (mobile) and NoteToolCard (desktop) share one ToolButtons row, which lights up a
 * tool when its Mark is in the given set and runs the matching NoteTools callback. The two
 * toolbars differ only in their frame and in what sits at the right end.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FormatBold
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.KeyboardHide
import androidx.compose.material.icons.outlined.Title
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import com.zenmerex.app.ui.chat.MarkdownInput
import com.zenmerex.app.ui.chat.MarkdownVisualTransformation
import com.zenmerex.app.ui.common.AppBasicTextField
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.barGlass
import com.zenmerex.app.ui.common.cardColor

/** The note document, rendered as a list of text blocks strung with
 *  pictures and upload placeholders. Always editable: every text block
 *  is its own field, every picture carries its own caption field. */
@Composable
fun NoteEditor(
    draft: NoteDraft,
    picture: @Composable (url: String, modifier: Modifier) -> Unit,
    onChange: () -> Unit,
    modifier: Modifier = Modifier,
    onPaste: (() -> Boolean)? = null,
) {
    // Theme colours for the markdown transformation: faded markers, accent, hint and rule lines,
    // in the order MarkdownVisualTransformation takes them.
    val marker = MaterialTheme.colorScheme.onSurface.copy(alpha = .3f)
    val accent = MaterialTheme.colorScheme.primary
    val hint = MaterialTheme.colorScheme.onSurfaceVariant
    val line = MaterialTheme.colorScheme.outline
    // Keyed on the four colours, so one transformation instance serves every text block and is
    // rebuilt only when the theme colours change.
    val observed = remember(marker, accent, hint, line) {
        MarkdownVisualTransformation(marker, accent, hint, line)
    }
    // One text style shared by every text block, so blocks split around pictures keep the same
    // size and line height.
    val style = MaterialTheme.typography.bodyLarge.copy(
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = NoteText.size,
        lineHeight = NoteText.line,
    )
    Column(modifier) {
        // Taken once before the loop, so the identity check below marks exactly the list's first
        // part even when several parts hold equal text.
        val first = draft.parts.firstOrNull()
        // Parts are drawn in list order, so the draft's order is the document's order on screen.
        draft.parts.forEach { part ->
            key(part.key) {
                when (part) {
                    is NoteDraft.Part.Words -> {
                        // Only a lone, empty element wears the hint; the
                        // first element (or a lone one) opens three lines
                        // tall, every other one a single line.
                        val alone = draft.parts.size == 1 && part.value.text.isEmpty()
                        // Example: a draft of [Words "", Picture, Words "x"] gives the first block
                        // 3 rows and the last 1. A draft holding only one empty Words block is
                        // alone, so it gets 3 rows and the hint.
                        val rows = if (part === first || alone) 3 else 1
                        // The new value is written into the part before onChange runs. If
                        // continueList returns null, the typed value is kept unchanged.
                        AppBasicTextField(
                            value = part.value,
                            onValueChange = {
                                // A fresh line opens inside a marked one
                                // → the symbol repeats, ready to type.
                                part.value = MarkdownInput.continueList(part.value, it) ?: it
                                onChange()
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(part.focus)
                                .onFocusChanged { if (it.isFocused) draft.focused = part }
                                .onPreviewKeyEvent(
                                    NoteKeyHandler(draft, part, onChange, onPaste = onPaste),
                                ),
                            textStyle = style,
                            // Sentence-case what you write.
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                            visualTransformation = observed,
                            cursorBrush = SolidColor(accent),
                            minLines = rows,
                        ) { field ->
                            Box(contentAlignment = Alignment.TopStart) {
                                // The hint is drawn first and the field after it in the same Box,
                                // so the cursor and text sit on top of the hint at the same
                                // top-start corner.
                                if (alone) AppText(
                                    "Текст заметки",
                                    color = hint.copy(alpha = .7f),
                                    style = style,
                                )
                                // The decoration box must call field() exactly once, or the
                                // editable text is not shown.
                                field()
                            }
                        }
                    }

                    is NoteDraft.Part.Picture -> {
                        // Vertical padding spaces the picture block away from the text blocks
                        // above and below it.
                        Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
                            Box(Modifier.fillMaxWidth()) {
                                // The caller decides how the url is loaded and drawn. The modifier
                                // passed in gives the picture full width and rounded corners.
                                picture(
                                    part.url,
                                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)),
                                )
                                // Declared after the picture inside the same Box, so the remove
                                // button is drawn over the picture's top-right corner.
                                Box(
                                    Modifier
                                        .align(Alignment.TopEnd)
                                        .padding(8.dp)
                                        .size(32.dp)
                                        .clip(CircleShape)
                                        .background(Color.Black.copy(alpha = .55f))
                                        .semantics {
                                            // The icon inside has no description, so this node's
                                            // role and label are the only ones accessibility
                                            // services read for the button.
                                            role = Role.Button
                                            contentDescription = "Убрать картинку"
                                        }
                                        .clickable(role = Role.Button) {
                                            // The part is removed from the draft before onChange,
                                            // so the listener sees the draft without the picture.
                                            draft.removePicture(part)
                                            onChange()
                                        },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        Icons.Outlined.Close,
                                        null,
                                        Modifier.size(18.dp),
                                        tint = Color.White,
                                    )
                                }
                            }
                            // The caption under the image: one line,
                            // line breaks turn into spaces.
                            AppBasicTextField(
                                value = part.caption,
                                onValueChange = {
                                    part.caption = it.replace("\n", " ")
                                    onChange()
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 2.dp, top = 6.dp),
                                textStyle = MaterialTheme.typography.bodySmall.copy(color = hint),
                                singleLine = true,
                                cursorBrush = SolidColor(accent),
                            ) { field ->
                                Box(contentAlignment = Alignment.TopStart) {
                                    // The caption hint shows only while the caption is empty,
                                    // behind the single-line field.
                                    if (part.caption.isEmpty()) AppText(
                                        "Подпись",
                                        color = hint.copy(alpha = .6f),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    field()
                                }
                            }
                        }
                    }

                    // The preview's place while it uploads.
                    is NoteDraft.Part.Coming -> Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 10.dp)
                            .heightIn(min = 120.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The placeholder has no field or key handler, so it cannot take focus or
                        // be edited while the picture uploads.
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        AppText(
                            "Картинка загружается…",
                            color = hint,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}

/** Mobile toolbar: the tools, then the key that hides the keyboard. */
@Composable
fun NoteToolbar(
    tools: NoteTools,
    marks: Set<MarkdownInput.Mark>,
    onHideKeyboard: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The first padding lies outside the glass background and the last one inside it. This insets
    // the bar from the screen edges and insets the buttons from the bar's rounded ends.
    Row(
        modifier.fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .height(56.dp)
            .barGlass(RoundedCornerShape(28.dp), cardColor().copy(alpha = .72f))
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ToolButtons(tools, marks)
        // The weighted spacer takes up all free width, pushing the hide-keyboard key to the right
        // end after the tools.
        Spacer(Modifier.weight(1f))
        // This key is never shown as active, since hiding the keyboard is an action rather than a
        // mark.
        ToolButton(Icons.Outlined.KeyboardHide, "Спрятать клавиатуру", false, onHideKeyboard)
    }
}

/** Desktop: the toolbar as a card, with a shortcut hint where the hide
 *  key sits on mobile. */
@Composable
fun NoteToolCard(
    tools: NoteTools,
    marks: Set<MarkdownInput.Mark>,
    modifier: Modifier = Modifier,
) {
    // Same tool row as NoteToolbar, framed by the shared card surface instead of the glass bar.
    CardSurface(modifier.fillMaxWidth()) {
        Row(
            Modifier.height(48.dp).padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ToolButtons(tools, marks)
            Spacer(Modifier.weight(1f))
            // Static text in the slot where mobile shows the hide key. It only describes shortcuts
            // and handles no keys itself.
            AppText(
                "Ctrl+B · Ctrl+V — картинка",
                Modifier.padding(end = 10.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Emits its buttons straight into the caller's layout; both callers are Rows, so the buttons line
 * up horizontally. Each of the four mark tools is active exactly when its Mark is in marks.
 */
@Composable
private fun ToolButtons(tools: NoteTools, marks: Set<MarkdownInput.Mark>) {
    ToolButton(
        Icons.Outlined.Title, "Заголовок",
        MarkdownInput.Mark.Heading in marks, tools.heading,
    )
    ToolButton(Icons.Outlined.FormatBold, "Жирный", MarkdownInput.Mark.Bold in marks, tools.bold)
    ToolButton(
        Icons.AutoMirrored.Outlined.FormatListBulleted, "Список",
        MarkdownInput.Mark.Bullet in marks, tools.bullet,
    )
    ToolButton(Icons.Outlined.Checklist, "Чек-лист", MarkdownInput.Mark.Task in marks, tools.task)
    // A 1dp-wide, 24dp-tall divider that separates the text-format tools from the picture tool.
    Box(
        Modifier.padding(horizontal = 6.dp).width(1.dp).height(24.dp)
            .background(MaterialTheme.colorScheme.outlineVariant),
    )
    // Inserting a picture is an action, so this button is never active.
    ToolButton(Icons.Outlined.Image, "Картинка", false, tools.picture)
}

/**
 * One round, 44dp touch target. The active state tints both the background (16% accent) and the
 * icon, and is also exposed to accessibility as selected.
 */
@Composable
private fun ToolButton(icon: ImageVector, label: String, active: Boolean, onClick: () -> Unit) {
    val accent = MaterialTheme.colorScheme.primary
    Box(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(if (active) accent.copy(alpha = .16f) else Color.Transparent)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics {
                // The label lives on the Box rather than the Icon, so the whole clickable area is
                // announced once under this name.
                contentDescription = label
                selected = active
            },
        contentAlignment = Alignment.Center,
    ) {
        // The content description is null because the enclosing Box already carries the label.
        Icon(
            icon,
            null,
            Modifier.size(24.dp),
            tint = if (active) accent else MaterialTheme.colorScheme.onSurface,
        )
    }
}
