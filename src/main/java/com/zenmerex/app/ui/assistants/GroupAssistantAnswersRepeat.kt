/*
 * Builds the Compose summary rows for a group assistant's reply settings and the screen for
 * editing who it answers. Each summary row opens a GroupAssistantPage through onPageClick. The
 * answers screen keeps a draft answer mode and whitelist in remembered state and shows them in a
 * scrollable card. Pressing the bottom button passes both drafts to onApply through onApplyClick.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.NavRow

// Settings summary rows and the answers screen for a group assistant.
@Composable private fun ColumnScope.groupSummaryPrimaryRows(
    profile: TeamProfiles.Profile, color: Long, onPageClick: (GroupAssistantPage) -> Unit, visible: Boolean,
) {
    val title = profile.answers.groupTitle()
    // Keying remember on onPageClick keeps the same click lambda across recompositions until the
    // callback itself changes.
    NavRow("Кому отвечает", null, null, title, null, {}, arrowLast = true, subtitleColor = color, onClick = remember(onPageClick) { { onPageClick(GroupAssistantPage.Answers) } })
    SettingDivider(indent = 66.dp, visible = visible)
    NavRow("Какие сообщения получает", null, null, profile.sees.title, null, {}, arrowLast = true, subtitleColor = color, onClick = remember(onPageClick) { { onPageClick(GroupAssistantPage.History) } })
}

@Composable private fun ColumnScope.groupSummaryMoreRow(
    color: Long, onPageClick: (GroupAssistantPage) -> Unit,
) {
    NavRow("Ещё настройки", null, null, null, null, {}, subtitleColor = color,
        onClick = remember(onPageClick) { { onPageClick(GroupAssistantPage.More) } })
}

@Composable fun ColumnScope.GroupAssistantAnswers(
    profile: TeamProfiles.Profile,
    peers: List<TeamPeer>,
    inset: Dp,
    onBack: () -> Unit,
    onApply: (TeamProfiles.Answers, List<String>) -> Unit,
) {
    // Both drafts are seeded from the profile only on first composition, so later profile changes
    // do not reach an open screen.
    val answers = remember { mutableStateOf(profile.answers.inTrial()) }
    val whitelist = remember { mutableStateOf(profile.answersWhitelist) }
    // A whitelist answer needs at least one listed peer to be present.
    val whitelistReady = peers.any { it.id in whitelist.value }
    // A weight without fill lets the column shrink to its content, stay above the button and
    // scroll once it grows taller.
    Column(
        Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(horizontal = inset),
        Arrangement.Top,
        Alignment.Start,
    ) {
        GroupSettingHeading("Кому отвечает", onBack)
        GroupSettingCard { answersCardContent(answers, peers, whitelist) }
        Hint("Ответ видят все участники группы", Modifier.padding(top = 10.dp))
    }
    // With mode Whitelist, a whitelist of ["a"] and no peer whose id is "a", the button is
    // disabled; any other mode keeps it enabled.
    GroupSettingButton(
        "Готово",
        inset,
        Modifier.padding(top = 14.dp),
        enabled = answers.value != TeamProfiles.Answers.Whitelist || whitelistReady,
        onClick = remember(onApply) { { onApplyClick(onApply, answers, whitelist) } },
    )
}
