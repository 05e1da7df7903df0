/*
 * Renders the rights screen for one place of an assistant: a tinted header card, then either a
 * notice saying why rights are unavailable or the window groups that edit them. The place id picks
 * the key that ties issues to this place. A null id marks the personal place, which alone gets the
 * assistant browser, the access actions and the peer-trust sheet. The sheet's open flag lives in
 * beltingState, which is passed to RightsPlaceActions and cleared when the sheet is dismissed.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.assistants.AssistantEngine
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ChatPeerTrustSheet
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.tileFill

@Composable
internal fun RightsPlacePage(
    client: HappierClient,
    assistant: Assistants.Assistant,
    place: RightsPlace,
    places: List<RightsPlace>,
    state: AssistantSandboxState?,
    issues: List<RightsIssue>,
    issue: RightsIssue?,
) {
    val session = assistant.session
    val sessions by client.sessions.collectAsState()
    // Браузер помощника есть только на экране личного места.
    val browser = if (place.id == null) rememberAssistantBrowser(client, session) else null
    // Keyed by session id, so switching to another session resets the sheet to closed.
    val beltingState = remember(session.id) { mutableStateOf(false) }
    var belting by beltingState
    // Builds the label issues carry in their where field: "личка" for the personal place, "группа
    // " plus the part after the colon for group ids, else the raw id; e.g. "group:7" becomes
    // "группа 7".
    val whereKey = when {
        place.id == null -> "личка"
        place.id.startsWith("group:") -> "группа ${place.id.substringAfter(':')}"
        else -> place.id
    }
    // Only issues whose where equals this key feed the module-problem count passed below.
    val todo = issues.filter { it.where == whereKey }
    CardSurface(
        Modifier.fillMaxWidth(),
        color = tileFill(place.hue.color()),
    ) {
        RightsPlaceRow(place = place, assistant = assistant)
    }
    // Личное место считается в клетке, только если компьютер явно это подтвердил.
    val caged = state?.status?.on == true && (place.id != null || state?.status?.ownChatCaged == true)
    if (!caged) {
        Notice(
            // Разные причины — разные слова: компьютер не в сети, личный чат вне клетки или права ещё не подтверждены.
            text = when {
                // Checked in order: offline wins over the ownChatCaged message, and a null state
                // falls through to the last text.
                state != null && !state.online -> "Компьютер не в сети."
                state?.status?.ownChatCaged == false -> "Личный чат пока работает вне клетки на этом компьютере."
                else -> "Компьютер пока не подтвердил, что эти права доступны."
            },
        )
    }
    if (caged) {
        val windows = place.windows
        AssistantWindowsGroups(
            client, session, windows,
            RightsWindowsPresentation(
                place = place,
                online = state?.online == true,
                folderControls = state?.status?.folderControls == true,
                focused = issue,
                moduleProblems = todo.count { it.kind == RightsIssue.Kind.Module },
                places = places,
                browser = { browser?.let { b -> AssistantBrowserRow(b) } },
            ),
        )
    }
    // Блок доступа к личному чату — только у помощников с движком из PROVIDERS.
    if (place.id == null && session.agent in AssistantEngine.PROVIDERS) {
        Group {
            RightsPlaceActions(caged, browser, session, beltingState)
        }
        // A failure reported by the browser is shown as a warning under the actions.
        val failure = browser?.failed
        if (failure != null) {
            Notice("Не сохранилось: " + failure, warn = true)
        }
        if (belting) {
            ChatPeerTrustSheet(
                client = client,
                assistant = session,
                peers = sessions,
                onDismiss = { belting = false },
            )
        }
    }
}
