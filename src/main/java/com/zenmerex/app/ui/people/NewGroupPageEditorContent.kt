package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * The frame of an own assistant's profile editor in a new group: the header (back goes up one level
 * as the page's back does, [close] closes the page) over the editor's [pages]; [summary] is true on
 * the editor's summary page.
 */
@Composable
internal fun newGroupPageEditorContent(
    own: OwnPick,
    draft: NewGroupDraft,
    onCreated: (String) -> Unit,
    onBack: () -> Unit,
    close: (() -> Unit)?,
    closeRequested: MutableState<Boolean>,
    summary: Boolean,
    pages: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        GroupCreationHeader(
            own.name, if (summary) "Профиль в новой группе" else "Назад — к профилю",
            { newGroupPageBack(draft, onBack, onCreated, closeRequested) }, close,
        )
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) { pages() }
    }
}
