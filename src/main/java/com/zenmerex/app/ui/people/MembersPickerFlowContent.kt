/*
 * Renders the body of a member picker's flow row: one removable chip for each own pick and each
 * person, followed by an inline single-line search field. Chip removal and Enter on a matching
 * search hit both change the selection through toggleId, using the same selection, picks, draft
 * and selectedIdsState. IME Next, and Enter with an empty query or no hits, call
 * continueToAssistantSettings with the caller's mutable states. Typing writes straight into
 * selection.query, so the caller must recompute query and searchHits from it.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppBasicTextField
import com.zenmerex.app.ui.common.AppText
import kotlinx.coroutines.CoroutineScope

/**
 * Without runCatching, calling requestFocus before the requester is attached to a focusRequester
 * modifier would throw.
 */
internal fun requestFieldFocus(scope: ColumnScope, requester: FocusRequester) {
    // Ошибки запроса фокуса игнорируются.
    runCatching { requester.requestFocus() }
}

/**
 * All state is hoisted to the caller and only read or written here. The search field is 104dp wide
 * when a draft exists and count is above zero, and 180dp otherwise.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.membersPickerFlowContent(
    ownPicks: List<OwnPick>,
    people: List<People.Person>,
    canSubmit: Boolean,
    multiSelect: Boolean,
    draft: NewGroupDraft?,
    readyState: State<Map<String, MachineInfo>>,
    onSave: (List<People.Person>, List<Assistants.Assistant>, List<Pair<Assistants.Assistant, TeamProfiles.Profile>>, Map<String, String>, Map<String, Int>) -> Unit,
    draftName: String?,
    scope: CoroutineScope,
    client: HappierClient,
    count: Int,
    queryFocusRequester: FocusRequester,
    query: String,
    searchHits: List<People.Person>,
    selection: GroupMemberSelection,
    picks: Map<String, OwnPick>,
    selectedIdsState: MutableState<String?>,
    errorState: MutableState<List<Assistants.Assistant>?>,
    savingState: MutableState<Map<String, Int>>,
    submittedState: MutableState<List<Pair<Assistants.Assistant, TeamProfiles.Profile>>>,
    resultState: MutableState<Boolean>,
) {
    // Own picks are laid out before people, so they always lead the row. The remove control
    // appears only while a draft is non-null.
    ownPicks.forEach { pick ->
        MemberChip(
            name = pick.name,
            id = pick.id,
            showRemove = draft != null,
            onRemove = { toggleId(multiSelect, selection, picks, draft, selectedIdsState, pick.id) },
        )
    }
    // People chips share the own-pick removal path, so removing one toggles its id through the
    // same selection state.
    people.forEach { pick ->
        MemberChip(
            name = pick.name,
            id = pick.id,
            showRemove = draft != null,
            onRemove = { toggleId(multiSelect, selection, picks, draft, selectedIdsState, pick.id) },
        )
    }
    // Инлайн-ввод поиска по имени.
    AppBasicTextField(
        value = query,
        onValueChange = { selection.query = it.take(64) },
        textStyle = MaterialTheme.typography.bodyLarge
            .copy(color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp),
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(
            onNext = {
                continueToAssistantSettings(
                    canSubmit, multiSelect, draft, ownPicks, onSave, people, draftName, scope, errorState,
                    readyState, savingState, selectedIdsState, submittedState, resultState, client,
                )
            },
        ),
        singleLine = true,
        modifier = Modifier
            .width(if (draft != null && count > 0) 104.dp else 180.dp)
            .heightIn(min = 32.dp)
            .padding(vertical = 6.dp)
            .focusRequester(queryFocusRequester)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown || event.key != Key.Enter) {
                    // Key-up events and every key other than Enter return false, so normal typing
                    // still reaches the field. Only Enter key-down is handled below.
                    return@onPreviewKeyEvent false
                }
                // Enter: при непустом запросе отмечает первое совпадение, иначе переходит дальше.
                val first = searchHits.firstOrNull()
                // For example, a query of "an" whose first hit is a person with id 7 toggles id 7.
                // A query with no hits falls through to continueToAssistantSettings, just as an
                // empty query does.
                if (query.isNotEmpty() && first != null) {
                    toggleId(multiSelect, selection, picks, draft, selectedIdsState, first.id)
                    // Clearing the query after a pick means the next Enter, now with an empty
                    // query, moves on to assistant settings instead of picking again.
                    selection.query = ""
                } else {
                    // This is the same call that IME Next makes, so a hardware Enter and the soft
                    // keyboard's Next action lead to the same step.
                    continueToAssistantSettings(
                        canSubmit, multiSelect, draft, ownPicks, onSave, people, draftName, scope, errorState,
                        readyState, savingState, selectedIdsState, submittedState, resultState, client,
                    )
                }
                // Returning true consumes Enter in both branches, so the field never handles the
                // key itself.
                true
            },
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                if (query.isEmpty()) {
                    // With count 0 the hint prompts a name search. Once anything is counted, it
                    // shows the shorter "more" hint.
                    val hint = if (count == 0) "Поиск по имени" else "Ещё…"
                    AppText(
                        text = hint,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp),
                    )
                }
                // The hint is drawn first in the same TopStart box, so the editable text and
                // cursor sit on top of it.
                inner()
            }
        },
    )
}
