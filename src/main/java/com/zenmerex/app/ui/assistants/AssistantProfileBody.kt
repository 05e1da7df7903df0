/*
 * Lays out the body of an assistant's profile screen inside a caller's Column: a hero header with
 * banner, avatar and four header buttons, then a width-capped column of cards, then a bottom
 * spacer. All state is hoisted: the MutableState flags belong to the caller and are only read or
 * set here, so fold and sheet state lasts as long as the caller keeps those objects. Optional
 * sections appear only when their input is present: the memory row when onMemory is non-null, the
 * prompt card when showPrompt is true, and the action group when actions is non-empty.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.TextSkeleton
import com.zenmerex.app.ui.people.HeaderButton
import com.zenmerex.app.ui.people.ProfileHeader
import com.zenmerex.app.ui.people.ProfileHeaderTrack
import com.zenmerex.app.ui.people.personTone
import com.zenmerex.app.ui.people.profileHeader
import com.zenmerex.app.ui.theme.LocalAppTokens

/**
 * Declared on ColumnScope because the inner column uses align(Alignment.CenterHorizontally), which
 * exists only in that scope, so this must be called from within a Column.
 */
@Composable
internal fun ColumnScope.AssistantProfileBody(
    headerTrack: ProfileHeaderTrack,
    accentHue: String?,
    name: String,
    onEdit: () -> Unit,
    onPickModel: () -> Unit,
    chatNotify: NotifyPolicy.Chat,
    onNotifications: () -> Unit,
    onFolder: () -> Unit,
    bannerHeight: Dp,
    bannerUrl: String?,
    bottomBar: (@Composable ColumnScope.() -> Unit)?,
    appearanceOpen: MutableState<Boolean>,
    portraitUrl: String?,
    onMemory: (() -> Unit)?,
    showPrompt: Boolean,
    actions: List<ProfileAction>,
    profileItems: List<String>?,
    clipboard: ClipboardManager,
    onResetSession: () -> Unit,
    profileMenu: MutableState<Boolean>,
    profileSheet: MutableState<Boolean>,
    promptFolded: MutableState<Boolean>,
    agentPrompt: String?,
    infoFolded: MutableState<Boolean>,
    onChat: () -> Unit,
    onProfile: () -> Unit,
    webReady: Boolean,
    mcpReady: Boolean,
    onWeb: () -> Unit,
    editing: Boolean,
    onClear: () -> Unit,
    history: List<Pair<String, String>>,
    infoState: MutableState<Boolean>,
) {
    // Hero header: banner, avatar, tone and the quick-action buttons.
    val tone = personTone(accentHue ?: name)
    // LocalAppTokens.current may be null; comparing with == true makes a missing provider count as
    // light mode rather than failing.
    val dark = LocalAppTokens.current?.dark == true
    // Only NotifyPolicy.Chat.Mute shows the crossed-out bell; every other chat policy shows the
    // active bell, so the icon reflects the policy passed in on each recomposition.
    val headerButtons = listOf(
        HeaderButton("Настройки", Icons.Outlined.Settings, onEdit),
        HeaderButton("Модель", Icons.Outlined.Tune, onPickModel),
        HeaderButton(
            "Уведомления",
            if (chatNotify == NotifyPolicy.Chat.Mute) {
                Icons.Outlined.NotificationsOff
            } else {
                Icons.Outlined.NotificationsActive
            },
            onNotifications,
        ),
        HeaderButton("Папка", Icons.Outlined.Folder, onFolder),
    )
    // Arguments here are positional, so their order must match ProfileHeader's parameters.
    // accentHue falls back to name, as for the tone, and a null bannerUrl is passed as an empty
    // string. The click lambda only sets appearanceOpen to true; nothing in this function sets it
    // back to false.
    ProfileHeader(
        Modifier.profileHeader(headerTrack),
        bannerHeight,
        name,
        bannerUrl.orEmpty(),
        tone,
        dark,
        null,
        name,
        accentHue ?: name,
        0f,
        { appearanceOpen.value = true },
        headerButtons,
        avatarContent = {
            Box(Modifier.semantics { contentDescription = name }) {
                // The wrapping Box gives the avatar an accessibility label equal to the assistant
                // name; `it` is the avatar size that ProfileHeader hands to this slot.
                AssistantAvatar(
                    name = name,
                    pack = portraitUrl,
                    size = it,
                )
            }
        },
    )
    Spacer(Modifier.height(12.dp))

    // Content is centred and capped at 460 dp wide: on a wide screen it stays a narrow column,
    // while on a 360 dp screen fillMaxWidth takes the full width and the padding leaves 336 dp for
    // the cards.
    Column(
        modifier = Modifier
            .align(Alignment.CenterHorizontally)
            .widthIn(max = 460.dp)
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ProfileCard {
            AboutSection(profileItems, clipboard, onResetSession, profileMenu, profileSheet)
        }
        if (onMemory != null) {
            Group { NavRow("Память ассистента",
                "Что ${name} помнит — в Коннектоме",
                Icons.Outlined.Psychology,
                iconHue = Hue.Pink,
                onClick = onMemory) }
        }
        // LLM prompt — collapsed by default, revealed on demand.
        if (showPrompt) {
            FoldedCard(
                title = "Промпт",
                showDetails = promptFolded.value,
                onToggleDetails = { promptFolded.value = it }) {
                // The prompt has three outcomes: null means still loading and shows a skeleton, a
                // blank string shows the fallback message, and any other text is shown in
                // monospace inside a SelectionContainer so it can be copied.
                if (agentPrompt == null) {
                    TextSkeleton("Промпт загружается", Modifier.padding(top = 8.dp))
                } else {
                    SelectionContainer {
                        AppText(
                            text = agentPrompt?.ifBlank { null } ?: "Файла с инструкциями нет или он не прочитался.",
                            modifier = Modifier.padding(top = 8.dp),
                            color = portraitQuiet,
                            fontSize = 13.sp,
                            lineHeight = 19.sp,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }
        }
        // The information card is always shown; its open state is read from infoFolded and written
        // back through onToggleDetails, so the caller's state decides whether details are visible.
        FoldedCard(
            title = "Информация",
            showDetails = infoFolded.value,
            onToggleDetails = { infoFolded.value = it }) {
            ActionPanel(
                accentHue,
                clipboard,
                onChat,
                onProfile,
                webReady,
                mcpReady,
                onWeb,
                editing,
                onClear,
                history,
                infoState,
            )
        }
        // Dividers go only between rows, never before the first, so three actions produce two
        // dividers.
        if (actions.isNotEmpty()) {
            Group {
                actions.forEachIndexed { index, action ->
                    if (index > 0) RowDivider(true)
                    ActionRow(action.title, action.icon, onClick = action.onClick)
                }
            }
        }
    }
    // The closing gap is 16 dp when a bottomBar is supplied and 40 dp when it is null.
    Spacer(Modifier.height(if (bottomBar != null) 16.dp else 40.dp))
}
