/*
 * Builds the group-assistant settings screens in Compose. The summary shows the assistant's avatar
 * and name above cards of rows, and each row opens a detail page through onOpen. Private page
 * bodies handle the trigger, the reply targets and the history limit. Pages never keep their own
 * state: they pass a changed copy of the profile to save, or an assistant and a limit to setLimit,
 * and then render whatever the caller sends back. The summary runs as an add flow with a confirm
 * button when onAdd is set, and as an edit flow with a note and an optional remove card when it is
 * null.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.CircleButton
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.theme.LocalAppTokens

/**
 * Titles for the choice groups below. GROUP_ASSISTANT_MORE is internal rather than private, so
 * other files in the module can reuse the same label as the summary's last row.
 */
private const val ANSWERS = "Кому отвечает"
internal const val GROUP_ASSISTANT_MORE = "Ещё настройки"
private const val HISTORY = "Какие сообщения получает"

/**
 * Declared on ColumnScope so it can use weight(1f): the scrolling column fills the height left
 * over. In the non-embedded add flow the add button is drawn after that column, outside the
 * scroll, so it stays on screen however long the content is. The embedded add flow instead puts a
 * confirm pill at the end of the scrolling content.
 */
@Composable
internal fun ColumnScope.GroupAssistantSummary(
    assistant: Assistants.Assistant,
    profile: TeamProfiles.Profile,
    inset: Dp,
    wide: Boolean,
    willWait: Boolean,
    status: String?,
    onOpen: (GroupAssistantPage) -> Unit,
    onClose: () -> Unit,
    onAdd: (() -> Unit)?,
    onRemove: (() -> Unit)?,
    addEnabled: Boolean,
    retry: (() -> Unit)?,
    discard: (() -> Unit)?,
    embedded: Boolean = false,
) {
    // The dark theme only matters for the wide or embedded layouts.
    val dark = (wide || embedded) && LocalAppTokens.current?.dark == true
    // Only the icon of the "more" row uses this muted tint. In dark mode it switches to
    // onSurfaceVariant, presumably because outline would be too faint there.
    val fog = if (dark) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.outline
    Column(
        modifier = Modifier
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = inset),
    ) {
        // A Box lets the close button sit in the top-right corner over the centered avatar column.
        // The 34dp side padding used in wide mode keeps the name from running under that button.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(top = if (wide) 4.dp else 0.dp, bottom = 28.dp),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = if (wide) 34.dp else 0.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AssistantAvatar(
                    name = assistant.name,
                    icon = assistant.avatar,
                    size = 76.dp,
                    modifier = Modifier.background(lerp(cardColor(), Color(0xFF7FA8FF), 0.4f), CircleShape),
                )
                AppText(
                    text = assistant.name,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
            // The close button appears only in the standalone wide layout. When embedded, the host
            // screen provides its own way to close.
            if (wide && !embedded) {
                CircleButton(
                    icon = Icons.Outlined.Close,
                    contentDescription = "Закрыть",
                    onClick = onClose,
                    modifier = Modifier.align(Alignment.TopEnd),
                    tonal = true,
                )
            }
        }
        // willWait comes from the caller. This code only shows the notice and does not check the
        // assistant's state itself.
        if (willWait) {
            Hint(
                text = "Ассистент будет добавлен, когда его компьютер появится в сети и подтвердит поддержку настроек истории.",
                modifier = Modifier.padding(bottom = 12.dp),
            )
        }
        // The second argument is true only when embedded and dark. In that case the card uses the
        // violet tint instead of the blended card color.
        GroupSettingCard(dark, embedded && dark) {
            ActionRow(
                label = "Кто обращается",
                detail = profile.showTrigger.label,
                icon = Icons.Outlined.Person,
                showChevron = true,
                onClick = { onOpen(GroupAssistantPage.TRIGGER) },
            )
            ColumnDivider()
            ActionRow(
                label = "Куда отвечает",
                detail = profile.answers.groupTitle(),
                icon = Icons.AutoMirrored.Outlined.Send,
                showChevron = true,
                onClick = { onOpen(GroupAssistantPage.ANSWERS) },
            )
        }
        // onAdd being null means an existing assistant is being edited, so the note explains that
        // changes apply only to new requests.
        if (onAdd == null) {
            SettingNote(
                icon = Icons.Outlined.History,
                text = "Касается новых обращений",
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        Spacer(Modifier.height(14.dp))
        GroupSettingCard(dark, embedded && dark) {
            ActionRow(
                label = "Выбор своего ассистента",
                icon = Icons.Outlined.SmartToy,
                showChevron = true,
                onClick = { onOpen(GroupAssistantPage.CHOICES) },
            )
            ColumnDivider()
            ActionRow(
                label = GROUP_ASSISTANT_MORE,
                icon = Icons.Outlined.AutoAwesome,
                iconTint = fog,
                showChevron = true,
                onClick = { onOpen(GroupAssistantPage.MORE) },
            )
        }
        if (onRemove != null) {
            Spacer(Modifier.height(14.dp))
            // Uses the default active = false, so the remove card keeps the blended color even
            // when embedded in dark mode.
            GroupSettingCard(dark) {
                ActionRow(
                    "Убрать из группы",
                    Icons.Outlined.PersonRemove,
                    true,
                    onClick = onRemove,
                )
            }
        }
        // Draws nothing when status is null or empty, so the 10dp top padding only appears
        // together with a message.
        TeamProfileStatus(status, retry, discard, Modifier.padding(top = 10.dp))
        // In the edit flow no button follows, so this spacer adds the bottom gap: 28dp when wide,
        // 24dp otherwise.
        if (onAdd == null) {
            Spacer(Modifier.height(if (wide) 28.dp else 24.dp))
        }
        // Both add paths run the same onAdd callback and use the same addEnabled flag. Only the
        // placement and styling differ.
        if (onAdd != null && embedded) {
            PillButton(
                text = "Готово",
                onClick = onAdd,
                enabled = addEnabled,
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 16.dp),
                size = ButtonSize.Large,
                colors = ButtonDefaults.buttonColors(Hue.Violet.deep, Color.White),
            )
        }
    }
    if (onAdd != null && !embedded) {
        GroupSettingButton(
            "Добавить",
            inset,
            Modifier.padding(top = 26.dp),
            addEnabled,
            onAdd,
        )
    }
}

@Composable
private fun GroupSettingCard(dark: Boolean, active: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    // The active tint comes from Hue.Violet.deep through copy(0.3f, 0.13f). Otherwise the card
    // color is blended 16% toward VioletSoft.
    val color = if (active) {
        Hue.Violet.deep.copy(0.3f, 0.13f)
    } else {
        lerp(cardColor(), Hue.VioletSoft, 0.16f)
    }
    // The shadow is turned off in dark mode.
    HomeCard(color = color, withShadow = !dark, content = content)
}

/**
 * Maps the value returned by inTrial() to one of three labels. Any value other than Owner or
 * Whitelist falls through to the last label.
 */
fun TeamProfiles.Answers.groupTitle(): String {
    return when (inTrial()) {
        TeamProfiles.Answers.Owner -> "Только мне"
        TeamProfiles.Answers.Whitelist -> "Мне и выбранным"
        else -> "Всем"
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun GroupTrigger(profile: TeamProfiles.Profile, limitText: String, save: (TeamProfiles.Profile) -> Unit) {
    // One row is built per TriggerView entry, with a divider only between rows. With three
    // entries, dividers follow index 0 and index 1, and none follows the last row.
    ChoiceGroup(TRIGGER) {
        TriggerView.entries.forEachIndexed { index, item ->
            GroupChoice(item.label, triggerIcon(item)) {
                // Tapping a row saves a copy of the profile in which only showTrigger has changed.
                save(profile.copy(showTrigger = item))
            }
            if (index != TriggerView.entries.lastIndex) ColumnDivider()
        }
    }
    if (profile.showTrigger == TriggerView.Name) {
        Hint(
            "Ассистент включится, если в сообщении есть его имя. В группах без упоминаний это надёжнее всего.",
            Modifier.padding(bottom = 22.dp),
        )
    } else if (profile.showTrigger == TriggerView.Nickname) {
        Column(Modifier.padding(bottom = 22.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The field displays limitText from the caller rather than profile.limit. Each
            // keystroke saves the trimmed text, so " @x " is stored as "@x".
            AppField(
                value = limitText,
                onValueChange = { text -> save(profile.copy(limit = text.trim())) },
                placeholder = "Например: @миха",
                singleLine = true,
            )
            Hint(
                "Когда кто-то упомянет этот ник, ассистент ответит только тому, чей ник я сохранил. В обычных чатах ник не нужен."
            )
        }
    } else {
        Spacer(Modifier.height(10.dp))
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun GroupAnswers(profile: TeamProfiles.Profile, peopleText: String, save: (TeamProfiles.Profile) -> Unit) {
    // Built the same way as the trigger list: one row per AnswersView entry, with dividers only
    // between rows.
    ChoiceGroup(ANSWERS) {
        AnswersView.entries.forEachIndexed { index, item ->
            GroupChoice(item.label, answerIcon(item)) {
                save(profile.copy(answers = item))
            }
            if (index != AnswersView.entries.lastIndex) ColumnDivider()
        }
    }
    if (profile.answers == AnswersView.Whitelist) {
        Column(Modifier.padding(bottom = 22.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Every edit is run through parsePeople and saved right away. The field still shows
            // the caller's peopleText rather than a value rebuilt from profile.people.
            AppField(
                value = peopleText,
                onValueChange = { text -> save(profile.copy(people = parsePeople(text))) },
                placeholder = "@ник1, @ник2",
                singleLine = true,
            )
            Hint("Ники из этого списка можно указывать в начале сообщения, например: мама, придешь вечером?")
        }
    } else {
        Spacer(Modifier.height(10.dp))
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun GroupHistory(
    assistant: Assistants.Assistant,
    value: AssistantsViewModel.ConversationHistorySettings?,
    setLimit: (Assistants.Assistant, ConversationHistoryLimit) -> Unit,
) {
    // Picking a row does not change the profile directly. It calls setLimit with the assistant and
    // the chosen limit, and the result comes back later through value.
    ChoiceGroup(HISTORY) {
        ConversationHistoryLimit.entries.forEachIndexed { index, item ->
            GroupChoice(item.label, historyIcon(item)) {
                setLimit(assistant, item)
            }
            if (index != ConversationHistoryLimit.entries.lastIndex) ColumnDivider()
        }
    }
    // The checks run in order: saving takes precedence over any note. A null value skips both
    // branches and falls to the 22dp spacer, which keeps the bottom gap the same as in the hint
    // cases.
    if (value?.saving == true) {
        Hint("Сохраняю настройку у ассистента.", Modifier.padding(bottom = 22.dp))
    } else if (value?.note != null) {
        // When value.sent is true, a fixed "sent" message replaces the note text. Otherwise the
        // note itself is shown.
        SettingNote(
            HorizontalSplit,
            if (value.sent) "Отправил ассистенту. Обновится, когда он вернёт итоговую настройку." else value.note!!,
            Modifier.padding(bottom = 22.dp),
        )
        if (value.sent) Spacer(Modifier.height(0.dp))
    } else {
        Spacer(Modifier.height(22.dp))
    }
}

@Composable
private fun GroupChoice(label: String, icon: ImageVector, color: Color = Color.Unspecified, click: () -> Unit) {
    // Unlike the summary rows, choice rows pass no chevron flag.
    ActionRow(label = label, icon = icon, iconTint = color, onClick = click)
}

@Composable
private fun TeamProfileStatus(status: String?, retry: (() -> Unit)?, hide: (() -> Unit)?, modifier: Modifier = Modifier) {
    // Returns before any layout, so a null or empty status takes up no space at all.
    if (status.isNullOrEmpty()) return
    Column(modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // The message is drawn in the error color and capped at three lines, with an ellipsis when
        // it is longer.
        AppText(
            text = status,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The buttons are always shown once there is a status. With a null callback, tapping
            // one does nothing.
            TextButton(onClick = { retry?.invoke() }) {
                Text(
                    "Повторить",
                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            TextButton(onClick = { hide?.invoke() }) {
                Text(
                    "Скрыть",
                    style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun GroupSettingButton(
    label: String,
    pad: Dp,
    modifier: Modifier,
    enabled: Boolean,
    click: () -> Unit,
) {
    // An empty label draws nothing, not even the padding passed in through the modifier.
    if (label.isEmpty()) return
    // The fill color animates between deep violet and light violet whenever enabled changes,
    // instead of jumping.
    val color by animateColorAsState(if (enabled) Hue.Violet.deep else Hue.Violet.light, label = "button")
    // Modifier order matters here. The padding comes before clip, so the inset lies outside the
    // pill. Clip comes before background and clickable, so both the fill and the touch feedback
    // follow the Pill shape.
    Column(
        modifier = modifier
            .padding(horizontal = pad)
            .clip(Pill)
            .fillMaxWidth()
            .height(58.dp)
            .background(color)
            .clickable(enabled = enabled, onClick = click)
            .semantics {
                // The Column is not a button widget, so its accessibility description and Button
                // role are set here by hand.
                contentDescription = label
                role = Role.Button
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // When disabled, the text drops to 48% alpha on top of the lighter fill.
        AppText(
            text = label,
            color = Color.White.copy(alpha = if (enabled) 1.0f else 0.48f),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
