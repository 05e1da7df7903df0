/*
 * Composes the member picker in two layouts, chosen by whether a group draft is passed: a
 * standalone screen with its own background, status-bar inset, top bar and floating button, or a
 * compact embedded page in group creation with a header, row dividers and a bottom action button.
 * Chips for the current choice sit in a capped, scrollable area above a lazy list of the user's
 * assistants and friends, and both are filtered by the same query. Row taps go through toggleId
 * and the forward action goes through continueToAssistantSettings. The MutableState holders for
 * notice, creation, pending and invited data are passed on to those calls, so their changes show
 * up here on the next recomposition.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.cardColor
import kotlinx.coroutines.CoroutineScope

/**
 * Содержимое страницы выбора участников: заголовок, чипы выбранных,
 * списки своих ассистентов и друзей и кнопка перехода дальше.
 */
@Composable
fun membersPickerPageContent(
    draft: NewGroupDraft?,
    canGo: Boolean,
    busy: Boolean,
    chosenOwn: List<OwnPick>,
    chosenPeople: List<People.Person>,
    pickState: State<Map<String, MachineInfo>>,
    onCreate: (List<People.Person>, List<Assistants.Assistant>, List<Pair<Assistants.Assistant, TeamProfiles.Profile>>, Map<String, String>, Map<String, Int>) -> Unit,
    groupName: String?,
    scope: CoroutineScope,
    client: HappierClient,
    selectedCount: Int,
    title: String,
    onBack: (() -> Unit)?,
    onNext: (() -> Unit)?,
    selection: GroupMemberSelection,
    fallbackNotice: String?,
    friends: GroupFriends,
    assistantsOnly: Boolean,
    people: List<People.Person>,
    query: String,
    ownSessions: Map<String, OwnPick>,
    ownProfiles: Map<String, OwnPick>,
    members: Set<String>,
    chosenIds: List<String>,
    pendingOwn: Set<String>,
    ownById: Map<String, OwnPick>,
    requester: FocusRequester,
    placeholder: String,
    noticeState: MutableState<String?>,
    creatingState: MutableState<List<Assistants.Assistant>?>,
    pendingState: MutableState<Map<String, Int>>,
    invitedState: MutableState<List<Pair<Assistants.Assistant, TeamProfiles.Profile>>>,
    openedState: MutableState<Boolean>,
    adding: Boolean,
) {
    // Both the draft-mode action button and the standalone floating button call this one lambda.
    // It runs no check itself, so canGo and busy are handed on for continueToAssistantSettings to
    // use.
    val go = {
        continueToAssistantSettings(
            canGo, busy, draft, chosenOwn, onCreate, chosenPeople, groupName, scope,
            creatingState, pickState, pendingState, noticeState, invitedState, openedState, client,
        )
    }
    // Without a draft the picker is a full screen and paints its own background. With a draft it
    // sits inside the group-creation container and leaves the background to that container.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .then(if (draft == null) Modifier.background(MaterialTheme.colorScheme.background) else Modifier),
    ) {
        // The status-bar inset is applied only in the standalone layout, matching the background
        // choice above.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .then(if (draft == null) Modifier.statusBarsPadding() else Modifier),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The hint is rebuilt on every composition: 0 selected gives the prompt, and 3
            // selected gives "Выбрано: 3".
            var hint = if (selectedCount == 0) "Выберите, кого позвать" else "Выбрано: $selectedCount"

            if (draft != null) {
                // Свои ассистенты, для которых профиль уже сохранён в черновике.
                val saved = chosenOwn.filter { draft.profiles.containsKey(it.assistant.session.id) }
                // For example, 3 selected with saved profiles for 2 of them gives "Выбрано: 3 ·
                // Настроено: 2". A single saved assistant is named instead of counted, and none
                // adds nothing.
                when (saved.size) {
                    0 -> Unit
                    1 -> hint += " · " + saved.single().name + ": сохранено"
                    else -> hint += " · Настроено: " + saved.size
                }
                // onBack reaches the header only when onNext is null, so the header is never given
                // both callbacks.
                GroupCreationHeader(title, hint, if (onNext == null) onBack else null, onNext)
            } else {
                PeopleTopBar(title, onBack)
                // The standalone hint is a separate line under the top bar, inset 64dp from the
                // start edge.
                AppText(
                    hint,
                    modifier = Modifier.padding(start = 64.dp, bottom = 6.dp).padding(top = 0.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The chip area is capped at 148dp standalone and 96dp in draft mode, and it scrolls
            // beyond that using selection.chipScroll. A tap anywhere in it, with no ripple, moves
            // focus to requester. That click lambda is remembered once, on the first composition.
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(cardColor())
                    .heightIn(max = if (draft == null) 148.dp else 96.dp)
                    .verticalScroll(selection.chipScroll)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = remember { { requestFieldFocus(this@Column, requester) } },
                    )
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The chip row receives the same matches(query) filter of people as the friends
                // list below, so chips and rows agree on what is shown.
                membersPickerFlowContent(
                    chosenOwn, chosenPeople, canGo, busy, draft, pickState, onCreate, groupName, scope, client,
                    selectedCount, requester, placeholder, people.filter { matches(query, it) }, selection, ownById,
                    noticeState, creatingState, pendingState, invitedState, openedState,
                )
            }
            (noticeState.value ?: fallbackNotice)?.let { notice ->
                Box(modifier = Modifier.padding(horizontal = 12.dp)) { Notice(notice, true) }
            }

            // weight(1f) gives the list whatever height is left after the header, chips and
            // notice, which keeps the draft action button visible below it. The 96dp bottom
            // padding in standalone mode lets the last rows scroll clear of the floating button
            // drawn over the bottom-end corner.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .then(if (draft != null) Modifier.testTag("group-members-list") else Modifier),
                state = selection.scroll,
                contentPadding = PaddingValues(
                    start = 12.dp,
                    top = 8.dp,
                    end = 12.dp,
                    bottom = if (draft != null) 4.dp else 96.dp,
                ),
            ) {
                // The spinner shows only while friends.people is still null, no fallback notice
                // explains an absence, and friends are part of the picker at all.
                if (friends.people == null && fallbackNotice == null && !assistantsOnly) item("loading") {
                    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
                // shownFriends and mine decide which cards appear and whether the empty-state hint
                // shows.
                val shownFriends = people.filter { matches(query, it) }
                // An empty query keeps every assistant. Otherwise the assistant's lowercased name
                // must contain the query as given.
                val mine = friends.own.filter { query.isEmpty() || it.name.lowercase().contains(query) }
                if (mine.isNotEmpty()) item(key = "mine") {
                    // In assistants-only mode the card has no heading, because it is the only
                    // section.
                    PickerCard(if (assistantsOnly) null else "Мои ассистенты", draft != null) {
                        membersPickerRows(
                            mine, ownSessions, members, chosenIds, draft, pendingOwn, busy, chosenPeople,
                            pickState, selection, ownById, ownProfiles, noticeState,
                        )
                    }
                }
                if (shownFriends.isNotEmpty()) item(key = "friends") {
                    // The Friends heading is left out only in standalone mode when no assistant
                    // card sits above it.
                    PickerCard(if (mine.isEmpty() && draft == null) null else "Друзья", draft != null) {
                        shownFriends.forEachIndexed { idx, p ->
                            if (draft != null && idx > 0) {
                                GroupCreationRowDivider()
                            }
                            // The subtitle checks group membership first, then sealable, then
                            // falls back to friendLine. A friend already in the group therefore
                            // reads "уже в группе" whatever their sealable state.
                            val inGroup = p.id in members
                            val sealable = sealable(p)
                            // Rows are 46dp tall standalone and 40dp in draft mode. A row shows as
                            // selected if the person is already a member or chosen. It is tappable
                            // only when the person is not yet a member, is sealable and nothing is
                            // busy.
                            PersonLine(
                                p.name,
                                p.id,
                                when {
                                    inGroup -> "уже в группе"
                                    !sealable -> "ещё не входил(а) в ZenmeRex"
                                    else -> friendLine(p)
                                },
                                (if (draft == null) 46f else 40f).dp,
                                onClick = {
                                    toggleId(busy, selection, ownById, draft, noticeState, p.id)
                                },
                                selected = inGroup || p.id in chosenIds,
                                enabled = !inGroup && sealable && !busy,
                                compact = draft != null,
                            )
                        }
                    }
                }
                // This requires friends.people to be loaded so the empty hint never shows
                // alongside the loading spinner. The message then depends on assistants-only mode
                // first, then on whether a query is typed.
                if (friends.people != null && shownFriends.isEmpty() && mine.isEmpty()) item(key = "nobody") {
                    PeopleHint(
                        if (assistantsOnly) "У вас пока нет ассистентов."
                        else if (query.isEmpty()) "Друзей пока нет. В группу зовут друзей: пригласите их в «Новом сообщении» — «Пригласить друзей»."
                        else "Среди друзей никого с таким именем.",
                    )
                }
            }

            // In draft mode the forward step is a labelled button showing the live count, with
            // canGo passed along, instead of the floating button.
            if (draft != null) {
                GroupCreationAction(
                    "Далее · $selectedCount",
                    { go() },
                    canGo,
                    Icons.AutoMirrored.Outlined.ArrowForward,
                )
            }
        }
        if (draft == null) {
            // The floating button is always clickable. canGo only switches its colours between
            // primary and a muted surface, and the call itself is left to go.
            FloatingActionButton(
                onClick = { go() },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp),
                shape = CircleShape,
                containerColor = if (canGo) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainerHighest,
                contentColor = if (canGo) {
                    MaterialTheme.colorScheme.onPrimary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            ) {
                // While busy, a small spinner in the onPrimary colour replaces the icon.
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp,
                    )
                } else {
                    // adding switches the icon and its accessibility label between a check
                    // ("Добавить") and a forward arrow ("Далее").
                    Icon(
                        imageVector = if (adding) Icons.Outlined.Check else Icons.AutoMirrored.Outlined.ArrowForward,
                        contentDescription = if (adding) "Добавить" else "Далее",
                    )
                }
            }
        }
    }
}
