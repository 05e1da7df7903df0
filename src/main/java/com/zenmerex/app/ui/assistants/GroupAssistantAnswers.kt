/*
 * Two composable settings screens let the user edit a team profile's reply target and its message
 * visibility as a local draft, and hand the draft upward through onApply only when the bottom
 * button is pressed. Each draft lives in remember state seeded from the profile with no key, so a
 * new profile passed in while the screen is shown does not reset it, and onBack receives none of
 * the edits. The option column scrolls and takes the remaining height without forcing it, which
 * keeps the button below and outside the scroll.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.common.ChoiceRow

@Composable
fun ColumnScope.GroupAssistantAnswers(
    profile: TeamProfiles.Profile,
    allPeers: List<TeamPeer>,
    inset: Dp,
    onBack: () -> Unit,
    onApply: (TeamProfiles.Answers, List<String>) -> Unit,
) {
    // Seeded once from the profile; later changes to profile.answers are not picked up while this
    // stays composed.
    var selected by remember { mutableStateOf(profile.answers) }
    var whitelist by remember { mutableStateOf(profile.answersWhitelist) }
    Column(Modifier.weight(1f, false).verticalScroll(rememberScrollState()).padding(horizontal = inset)) {
        GroupSettingHeading("Кому отвечать", onBack)
        GroupSettingCard {
            // Double is filtered out before indexing, so the divider goes before every visible row
            // except the first.
            TeamProfiles.Answers.entries.filter { it != TeamProfiles.Answers.Double }.forEachIndexed { index, option ->
                if (index > 0) SettingDivider()
                ChoiceRow(groupTitle(option), selected = selected == option, expandable = true, onClick = { selected = option })
                // Chips appear only while Whitelist is selected. The whitelist draft survives
                // switching modes and is passed to onApply in every mode.
                if (selected == option && option == TeamProfiles.Answers.Whitelist) {
                    Column(Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 14.dp)) {
                        AuthorChips("Кому, кроме вас", allPeers, whitelist) { whitelist = it }
                    }
                }
            }
        }
    }
    // In "Whitelist" mode at least one chosen peer must still be among the peers.
    GroupSettingButton("Готово", inset, modifier = Modifier.padding(top = 20.dp), enabled = !(selected == TeamProfiles.Answers.Whitelist && whitelist.none { it in allPeers.map(TeamPeer::id) })) { onApply(selected, whitelist) }
}

@Composable
fun ColumnScope.GroupAssistantHistory(
    assistantName: String,
    profile: TeamProfiles.Profile,
    peers: List<TeamPeer>,
    inset: Dp,
    onBack: () -> Unit,
    onApply: (TeamProfiles.Sees, Int, List<String>) -> Unit,
) {
    var selected by remember { mutableStateOf(profile.sees) }
    var window by remember { mutableStateOf(profile.window) }
    var whitelist by remember { mutableStateOf(profile.seesWhitelist) }
    // Derived from state on each recomposition, so the note, button label and padding below follow
    // the current selection.
    val recentMode = selected == TeamProfiles.Sees.Recent
    Column(Modifier.weight(1f, false).verticalScroll(rememberScrollState()).padding(horizontal = inset)) {
        GroupSettingHeading("Какие сообщения получает", onBack)
        GroupSettingCard {
            TeamProfiles.Sees.entries.forEachIndexed { index, option ->
                if (index > 0) SettingDivider()
                if (option == TeamProfiles.Sees.Recent) {
                    // Choosing Recent clamps the window to at most 40, so a stored 60 becomes 40
                    // and 25 stays 25. Other options leave the window unchanged.
                    ChoiceRow(groupTitle(option), selected = selected == option, contentPadding = groupOptionPadding(hasNote = true), onClick = { selected = option; window = window.coerceAtMost(40) })
                    // The timeline and window picker are drawn under the Recent row even when
                    // another option is selected.
                    Column(Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 14.dp)) {
                        LastFortyTimeline()
                        Spacer(Modifier.height(12.dp))
                        WindowPicker(assistantName, window) { window = it }
                    }
                } else {
                    ChoiceRow(groupTitle(option), hint = groupHint(option), selected = selected == option, onClick = { selected = option })
                    // Only the Selected option gets author chips; the other non-Recent options
                    // show just their hint.
                    if (selected == option && option == TeamProfiles.Sees.Selected) {
                        Column(Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 14.dp)) {
                            AuthorChips("Чьи сообщения", peers, whitelist) { whitelist = it }
                        }
                    }
                }
            }
        }
    }
    // ruPlural picks the Russian noun form from the window count; the note shows only in Recent
    // mode.
    if (recentMode) {
        SettingNote(
            Icons.Outlined.AttachFile,
            "До $window ${ruPlural(window, "сообщения", "сообщений", "сообщений")} " +
                "дословно — с фото, файлами и их названиями",
            Modifier.fillMaxWidth().padding(start = inset, top = 16.dp, end = inset),
            true,
        )
    }
    // The window value goes to onApply in every mode, not only in Recent mode.
    GroupSettingButton(
        if (recentMode) "Подтвердить" else "Готово",
        inset,
        modifier = Modifier.padding(top = if (recentMode) 14.dp else 20.dp),
        // In "Selected" mode at least one chosen author must still be among the peers.
        enabled = !(selected == TeamProfiles.Sees.Selected && whitelist.none { it in peers.map(TeamPeer::id) }),
        onClick = { onApply(selected, window, whitelist) },
    )
}
