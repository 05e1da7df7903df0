package com.zenmerex.app.ui.assistants

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.Hint

/**
 * The group profile of an assistant joining a group, edited on a page (where [TeamProfileSheet] uses a
 * sheet): [initial], else the assistant's own profile. [content] frames the pages; its first argument
 * is true on the summary page. «Добавить» hands the profile to [editor]'s onAdd; back leaves a subpage
 * for the summary, and the summary for [onClose]. Nothing is saved here.
 */
@Composable
internal fun TeamProfileEditor(
    client: HappierClient,
    assistant: Assistants.Assistant,
    workspaceRole: String?,
    groupName: String?,
    editor: TeamJoin,
    onClose: () -> Unit,
    initial: TeamProfiles.Profile?,
    b3Page: MutableState<GroupAssistantPage>,
    content: @Composable (Boolean, @Composable () -> Unit) -> Unit,
) {
    val settings by client.accountSettings.collectAsState()
    var profile by remember(assistant.session.id) {
        mutableStateOf(initial ?: Assistants.avatarKey(assistant.session)?.let { TeamProfiles.effective(settings, it, null) } ?: TeamProfiles.Profile())
    }
    val summary = b3Page.value == GroupAssistantPage.Summary
    BackHandler { if (summary) onClose() else b3Page.value = GroupAssistantPage.Summary }
    content(summary) {
        Column {
            if (summary) {
                Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 12.dp)) {
                    workspaceRole?.let { Hint(it) }
                    groupName?.let { Hint("Профиль ассистента $it") }
                    if (editor.willWait) Hint("Ассистент будет добавлен, когда его компьютер появится в сети.")
                }
            }
            TeamProfilePages(assistant.name, profile, editor.peers, b3Page) { profile = it }
            if (summary) GroupSettingButton("Добавить", 20.dp, Modifier.padding(top = 16.dp)) { editor.onAdd(profile) }
        }
    }
}
