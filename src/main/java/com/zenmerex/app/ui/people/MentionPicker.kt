/*
 * Provides the Compose UI for group members: MentionList draws the mention candidates, and
 * MemberCard shows one member in an AdaptiveSheet. MentionList keeps only its scroll state. The
 * caller owns the highlighted index and handles each pick. MemberCard checks the friends list once
 * per member id, if a chat callback was given and the member is not the current user. A match with
 * relation Friend adds a button that asks the client for a chat, closes the sheet, then passes the
 * chat to the callback.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Button

import kotlinx.coroutines.launch

// Минимальная высота строки списка участников.
private val MentionRowHeight = 52.dp

/**
 * Список кандидатов для упоминания: строка [selected] подсвечена,
 * нажатие на строку вызывает [onPick].
 */
@Composable
internal fun MentionList(
    candidates: List<People.Member>,
    selected: Int,
    names: Map<String, String>,
    onPick: (People.Member) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scroll state is local, so scrolling does not survive when MentionList leaves the
    // composition.
    val listState = rememberLazyListState()
    // Держим выбранную строку в поле зрения, с парой строк над ней.
    LaunchedEffect(selected) {
        // Skips indices outside the list, such as -1 or a stale index after the list shrinks, so
        // the effect never scrolls to a missing item.
        if (selected in candidates.indices) {
            // Scrolls so two rows stay visible above the selection. For example, selected 4
            // scrolls to item 2, and selected 1 clamps to 0.
            listState.animateScrollToItem(maxOf(0, selected - 2))
        }
    }
    // Высота списка — не больше пяти строк.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp)
            .semantics { contentDescription = "Участники группы" },
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 3.dp,
        shadowElevation = 6.dp,
    ) {
        // The cap is 52dp × 5 = 260dp. A shorter list shrinks to fit, and a longer one scrolls
        // inside that height.
        LazyColumn(
            modifier = Modifier.heightIn(max = MentionRowHeight * 5),
            state = listState,
        ) {
            // Rows are keyed by member id, so ids must be unique within candidates. Lazy lists
            // reject repeated keys.
            itemsIndexed(candidates, key = { _, member -> member.id }) { i, member ->
                val shown = People.nameOf(member, names) ?: member.username
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = MentionRowHeight)
                        .background(
                            if (i == selected) {
                                // Only the row whose index equals selected gets this tint. Every
                                // other row stays transparent.
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                            } else {
                                Color.Transparent
                            }
                        )
                        .clickable { onPick(member) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PersonAvatar(shown, member.id, size = 36.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        AppText(shown, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Роль (если есть) и ник через « · ».
                        val sub = listOfNotNull(People.roleLabel(member), "@${member.username}").joinToString(" · ")
                        // With a role label R and username x, the line reads "R · @x". Without a
                        // label it is just "@x".
                        AppText(
                            sub,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Карточка участника в [AdaptiveSheet]: аватар, имя, строка-роль,
 * описание ассистента и, для друга, кнопка открытия чата.
 */
@Composable
fun MemberCard(
    client: HappierClient,
    member: People.Member,
    names: Map<String, String>,
    myId: String?,
    onOpenChat: ((String) -> Unit)?,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on member.id, so a different member starts at null and shows no chat button until its
    // own lookup succeeds.
    var friend: People.Person? by remember(member.id) { mutableStateOf<People.Person?>(null) }
    // Not keyed on the member, so a request still in flight keeps the button disabled even after
    // the member changes.
    var addBusy by remember { mutableStateOf(false) }
    // Runs once per member id and never for the current user.
    LaunchedEffect(member.id) { if (member.id != myId) client.noteGone(listOf(member.id)) }
    // Только если чат можно открыть: ищем участника среди друзей.
    LaunchedEffect(member.id) {
        if (onOpenChat != null && member.id != myId) {
            // A failed friends call is dropped, and friend stays null, so the card simply shows no
            // chat button.
            runCatching { client.friends() }
                .onSuccess { list ->
                    friend = list.firstOrNull { it.id == member.id && it.relation == People.Relation.Friend }
                }
        }
    }
    // Falls back to the username when People.nameOf gives null for this member and names map.
    val name = People.nameOf(member, names) ?: member.username
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PersonAvatar(name, member.id, size = 84.dp)
            Spacer(Modifier.heightIn(min = 12.dp))
            AppText(
                name,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The line is drawn only when memberLine returns a value for this member and myId.
            memberLine(member, myId)?.let { line ->
                AppText(line, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(top = 2.dp))
            }
            // Ник показываем только у ассистента.
            if (member.username.isNotBlank() && member.assistant) {
                AppText("@${member.username}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Описание — только у ассистента.
            val wsDescriptions by client.descriptions.collectAsState()
            // descriptions is collected as state, so a new map recomposes the card. Entries for
            // non-assistant members are ignored.
            val desc = if (member.assistant) wsDescriptions[member.id] else null
            desc?.let {
                AppText(
                    it,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
            // Друг → кнопка открывает чат с ним и закрывает карточку.
            val person = friend
            // Both conditions are needed, because friend can only be set when onOpenChat was
            // non-null at lookup time.
            if (person != null && onOpenChat != null) {
                Spacer(Modifier.heightIn(min = 16.dp))
                Button({
                    // Disables the button before the coroutine starts, so repeated taps cannot
                    // start a second peopleChat request.
                    addBusy = true
                    scope.launch {
                        // On success the sheet is dismissed first, and then the returned chat is
                        // handed to onOpenChat. On failure nothing opens and the card stays.
                        runCatching { client.peopleChat(person) }
                            .onSuccess { chat -> onDismiss(); onOpenChat(chat) }
                        // Runs after both success and failure, so the button becomes usable again
                        // either way.
                        addBusy = false
                    }
                }, enabled = !addBusy) { AppText("Написать") }
            }
            // Keeps a bottom gap of at least 8dp under the last element, whichever optional rows
            // were shown.
            Spacer(Modifier.heightIn(min = 8.dp))
        }
    }
}
