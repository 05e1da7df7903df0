/*
 * Draws the note page's scrolling content and switches between a read view and an edit view on the
 * shared editing flag. The caller owns the editing flag, the title text, the revision counter, the
 * picked item, the picked file and the picker list, and this code both reads and writes them. In
 * edit mode the title is a field, a line says the note saves itself, and NoteEditor shows the
 * draft; each change bumps the revision. In read mode it shows the title, byline, folder chip and
 * rendered markdown, whose task toggles are written back through actions.update. Pictures dropped
 * or pasted anywhere on the page go to onPicturesPicked.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.plans.NoteMarkdown
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.PictureLine
import com.zenmerex.app.ui.chat.attachmentDrop
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.LocalBarInsets
import com.zenmerex.app.ui.common.PlainField
import com.zenmerex.app.ui.common.largeTitleStyle
import com.zenmerex.app.ui.people.PeoplePicker
import com.zenmerex.app.ui.plans.PlanByline
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/** The body of the note page: a scrolling column — the heading and the text. */
@Composable
internal fun notePageBody(
    titleRequester: FocusRequester,
    actions: NoteActions,
    draft: NoteDraft,
    client: HappierClient,
    picker: PeoplePicker,
    pickedItem: MutableState<PlanItem?>,
    editing: MutableState<Boolean>,
    titleText: MutableState<String>,
    item: PlanItem?,
    date: LocalDate,
    folders: Map<String, PlanItem>,
    files: List<PeopleFiles.Ref>,
    renderFile: @Composable (PeopleFiles.Ref, Modifier) -> Unit,
    scope: CoroutineScope,
    pickerOpen: MutableState<List<PeopleFiles.Ref>>,
    revision: MutableIntState,
    noteId: String,
    pickedFile: MutableState<PeopleFiles.Ref?>,
) {
    // The bottom padding adds 24 dp to the bar inset so the last line can scroll clear of the
    // bottom bar; with a 56 dp inset the content ends 80 dp above the edge.
    val bottom = LocalBarInsets.current.bottom
    // The padding comes after verticalScroll, so it is part of the scrolled content rather than a
    // fixed margin. The drop handler passes each dropped or pasted batch with its fromPaste flag
    // to onPicturesPicked, along with the picker, draft, client and revision state.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = bottom + 24.dp)
            .attachmentDrop(
                { dropped, fromPaste ->
                    onPicturesPicked(picker, editing, scope, actions, draft, client, pickerOpen, revision, dropped, fromPaste)
                },
                actions.notice,
                {},
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The outer column centres this inner column horizontally, and the inner column is capped
        // at 760 dp, so on wide screens the text stays a readable width.
        Column(
            modifier = Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(horizontal = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Title as a heading without the field "box": editing — a plain
            // field (sentences capitalized), otherwise a plain text.
            val headingStyle = largeTitleStyle().copy(fontSize = 28.sp, lineHeight = 34.sp)
            // Both branches read and write the same titleText, so switching modes keeps whatever
            // the user typed.
            if (editing.value) {
                // The title field is tied to titleRequester so the caller can move focus onto the
                // title, and the Next key action moves on from the title field.
                PlainField(
                    value = titleText.value,
                    onValueChange = { titleText.value = it },
                    placeholder = "Заголовок",
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp).focusRequester(titleRequester),
                    textStyle = headingStyle,
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Next),
                )
            } else {
                // A blank titleText falls back to the item's title, or to an empty string with no
                // item; for example, "  " with item title "Plan" shows "Plan".
                val headingText = titleText.value.ifBlank { item?.title.orEmpty() }
                AppText(headingText, modifier = Modifier.fillMaxWidth().padding(top = 6.dp), style = headingStyle)
            }

            // While editing — a plain line "Autosaves on its own"; otherwise
            // the byline and the folder chip.
            if (editing.value) {
                // The cloud icon has no content description, so screen readers announce only the
                // text beside it.
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.CloudDone, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    AppText(
                        "Сохраняется само",
                        modifier = Modifier.padding(start = 6.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                // The byline and the folder of the note.
                val ground = item ?: pickedItem.value
                // The byline row uses item first and pickedItem second. The body below uses the
                // opposite order, pickedItem's text first. With neither present, no byline or chip
                // is drawn.
                if (ground != null) {
                    FlowRow(
                        modifier = Modifier.padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        itemVerticalAlignment = Alignment.CenterVertically,
                    ) {
                        PlanByline(item = ground, today = date)
                        // The folder chip appears only when Notes.folderOf finds the note's folder
                        // in the folders map. Tapping it opens that folder by its id.
                        val folder = Notes.folderOf(ground, folders)
                        if (folder != null) FolderChip(folder.title) { actions.openFolder(folder.id) }
                    }
                }
            }

            // The body: the editor while editing, otherwise the rendered text.
            Box(modifier = Modifier.padding(top = 14.dp), contentAlignment = Alignment.TopStart) {
                if (editing.value) {
                    // Each picture URL is mapped to a blob, and the first ref with the same blob
                    // is drawn. If the URL has no blob or no ref matches, a PictureLine shows the
                    // text after the last slash; for example, ".../x/photo.png" shows "photo.png".
                    // Every edit increments revision, and a paste shows the picker's paste notice.
                    NoteEditor(
                        draft = draft,
                        // Linked files are drawn from the known refs; a missing
                        // one gets a placeholder line with its name.
                        picture = { url, m ->
                            val blob = NoteMarkdown.blobOf(url)
                            val ref = if (blob != null) files.firstOrNull { it.blob == blob } else null
                            ref?.let { renderFile(it, m) }
                                ?: PictureLine(url.substringAfterLast('/'), "нет файла", true)
                        },
                        onChange = { revision.intValue += 1 },
                        onPaste = { pasteNotice(picker, actions) },
                    )
                } else {
                    // The body text prefers pickedItem's text over item's text.
                    val markdown = pickedItem.value?.text ?: item?.text
                    // Null or blank text shows a hint instead of an empty view, and tapping the
                    // hint sets editing to true.
                    if (!markdown.isNullOrBlank()) {
                        // A task toggle rewrites the stored note through actions.update, flipping
                        // the task at the given index. If the note or its text is null, the note
                        // comes back unchanged. Tapping a file stores it in pickedFile instead of
                        // opening anything here.
                        NoteMarkdownView(
                            text = markdown,
                            files = files,
                            picture = renderFile,
                            // Ticking a task checkbox right on the page.
                            onToggle = { index ->
                                actions.update(noteId) { note ->
                                    note?.text?.let { text -> note.copy(text = NoteMarkdown.toggleTask(text, index)) } ?: note
                                }
                            },
                            // Tapping a note link opens that note.
                            onOpenNote = actions.openNote,
                            // A tap on a file picks it.
                            onOpenPicture = { pickedFile.value = it },
                        )
                    } else {
                        // Empty note: tapping the hint enters editing.
                        AppText(
                            "Пока пусто — нажмите «Править».",
                            modifier = Modifier.clickable(role = Role.Button) { editing.value = true },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    }
                }
            }
        }
    }
}
