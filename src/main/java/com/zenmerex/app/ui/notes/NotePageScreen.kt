/*
 * Shows one note and edits it as a local title and markdown draft, saving changes back through
 * NoteActions once edits pause. The local state starts from the incoming item and takes over
 * remote changes only while nothing local is pending. Each title change or tick bump restarts a
 * delayed save, and leaving the screen saves once more. Toolbar tools rewrite the draft and bump
 * the tick. Pictures arrive through the people picker into added, and boolean or ref states open
 * the picture source, viewer and day sheets.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.plans.NoteMarkdown
import com.zenmerex.app.core.plans.Notes
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.MarkdownInput
import com.zenmerex.app.ui.chat.MdFormat
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.UnderBars
import com.zenmerex.app.ui.people.rememberPeoplePicker
import com.zenmerex.app.ui.plans.DayChoiceSheet
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.delay

/** Delay after the last edit before the note is saved. */
private const val KEEP_AFTER_MS = 700L

@Composable
fun NotePage(
    client: HappierClient,
    item: PlanItem?,
    id: String,
    folder: String?,
    folders: Map<String, PlanItem>,
    today: LocalDate,
    actions: NoteActions,
    onBack: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Last item taken as the stored state; isDirty weighs title, draft and added against it.
    val base = remember { mutableStateOf<PlanItem?>(item) }
    val title = rememberSaveable { mutableStateOf(item?.title ?: "") }
    // Unlike title and editing, draft, base and added use plain remember, so after state is
    // recreated they start again from item.
    val draft = remember { NoteDraft(item?.text ?: "") }
    // The draft is not an effect key, so every draft edit must bump this counter for the save
    // effect to rerun.
    val tick = remember { mutableIntStateOf(0) }
    val added = remember { mutableStateOf<List<PeopleFiles.Ref>>(emptyList()) }
    // A note with no item yet opens in edit mode.
    val editing = rememberSaveable { mutableStateOf(item == null) }
    val finished = remember { mutableStateOf(false) }
    // Lets the delayed save and the dispose callback read the newest item rather than the one
    // captured when they started.
    val latest = rememberUpdatedState(item)
    // Files of the note plus the ones added on this page, one per blob.
    val uniqueFiles = remember(item?.files, added.value) {
        // add returns false for a blob already seen, so the first ref of each blob wins and note
        // files come before added ones; files [a, b] plus added [b, c] gives [a, b, c].
        val seen = HashSet<String>()
        ((item?.files ?: emptyList()) + added.value).filter { seen.add(it.blob) }
    }
    // Take over remote changes while there are no local edits.
    LaunchedEffect(item) {
        // Runs again for each new item; with local edits pending the remote version is ignored.
        if (item != null && !isDirty(title, draft, base, added)) {
            // Compares against the title derived from the current title and draft, and writes only
            // when it differs.
            if (item.title != Notes.titleOf(title.value, draftText(draft))) title.value = item.title
            // Resets the draft only when the text really differs.
            if ((item.text ?: "") != draftText(draft)) draft.reset(item.text ?: "")
            base.value = item
        }
    }
    // Any change to title or tick cancels the running effect and its delay, so keep runs 700 ms
    // after the last change.
    LaunchedEffect(title.value, tick.intValue) {
        if (isDirty(title, draft, base, added)) {
            delay(KEEP_AFTER_MS)
            keep(finished, title, draft, base, added, id, folder, actions, latest)
        }
    }
    val keepNow: () -> Unit = { keep(finished, title, draft, base, added, id, folder, actions, latest) }
    val keepNowState = rememberUpdatedState(keepNow)
    // Keyed on Unit, so it runs once per screen and saves through the newest closure when the page
    // leaves composition.
    DisposableEffect(Unit) { onDispose { keepNowState.value() } }
    val scope = rememberCoroutineScope()
    val controller = LocalSoftwareKeyboardController.current
    val manager = LocalFocusManager.current
    val toolbarShown = remember { mutableStateOf(false) }
    val dayPickerShown = remember { mutableStateOf(false) }
    val pictureSheetShown = remember { mutableStateOf(false) }
    val viewedRef = remember { mutableStateOf<PeopleFiles.Ref?>(null) }
    val requester = remember { FocusRequester() }

    // A new note starts with the title focused.
    if (item == null && base.value == null) {
        LaunchedEffect(Unit) {
            // A focus request that fails is ignored, leaving the title unfocused.
            @Suppress("TooGenericExceptionCaught")
            try { requester.requestFocus() } catch (_: Throwable) { }
        }
    }

    val picker = rememberPeoplePicker({ sources, spool ->
        putPictures(scope, actions, draft, client, added, tick, sources, spool)
    })
    // Each tool follows the same steps: rewrite the draft through change, then bump tick to
    // schedule a save.
    val headingTool: () -> Unit = {
        draft.change(MarkdownInput::cycleHeading)
        tick.intValue = tick.intValue + 1
    }
    val boldTool: () -> Unit = {
        draft.change { MarkdownInput.toggleWord(it, MdFormat.Bold) }
        tick.intValue = tick.intValue + 1
    }
    val listTool: () -> Unit = {
        draft.change { MarkdownInput.toggleLinePrefix(it, "- ") }
        tick.intValue = tick.intValue + 1
    }
    val checkTool: () -> Unit = {
        draft.change { MarkdownInput.toggleLinePrefix(it, "- [ ] ") }
        tick.intValue = tick.intValue + 1
    }
    val attachTool: () -> Unit = {
        if (false) {
            picker.pickFiles()
        } else {
            // Attaching opens the sheet that lets the user choose photos, the camera or files.
            pictureSheetShown.value = true
        }
    }
    val tools = NoteTools(headingTool, boldTool, listTool, checkTool, attachTool)
    val tile: @Composable (PeopleFiles.Ref, Modifier) -> Unit = { ref, tileModifier ->
        NotePicture(client, ref, picker.opened, tileModifier)
    }

    Column(modifier.background(MaterialTheme.colorScheme.background).statusBarsPadding().imePadding()) {
        PageBar(title = if (onBack == null) null else "", onClose = onBack, editable = true, actions = {
            BarActions(title, id, folder, latest, actions, editing, manager, controller, draft, base, added, toolbarShown, dayPickerShown, finished)
        })
        UnderBars(
            Modifier.weight(1f),
            bottom = if (editing.value) {
                { noteToolbar(tools, draft, manager, controller) }
            } else {
                null
            },
        ) {
            notePageBody(requester, actions, draft, client, picker, base, editing, title, item, today, folders, uniqueFiles, tile, scope, added, tick, id, viewedRef)
        }
    }
    if (pictureSheetShown.value) {
        PictureSourceSheet(
            picker.hasCamera,
            { pictureSheetShown.value = false },
            { picker.pickPhotos() },
            { picker.takePhoto() },
            { picker.pickFiles() },
        )
    }
    // The caption is read from the item text when there is one, otherwise from the draft.
    viewedRef.value?.let { ref ->
        PictureViewer(client, ref, picker.opened, NoteMarkdown.captionOf(item?.text ?: draftText(draft), ref.blob), title.value) { viewedRef.value = null }
    }
    if (dayPickerShown.value) {
        // The system zone goes to onDateChosen along with the picked day.
        val zone = ZoneId.systemDefault()
        DayChoiceSheet("Сделать делом", today, "Без даты", { dayPickerShown.value = false }) { given ->
            onDateChosen(actions, zone, title, draft, id, folder, latest, base, added, finished, given)
        }
    }
}

/**
 * Reads the current draft text; used wherever the note body is compared or derived.
 */
private fun draftText(draft: NoteDraft): String = draft.text()
