/*
 * Renders a titled group of automations that have no known next run, one tappable row each, with
 * an avatar, the automation name and a subtitle that joins its target with a status label. The
 * status and the avatar both depend on looking up the automation's linked session in the client's
 * current session map. Rows are separated by dividers, and tapping a row passes that automation to
 * the caller's onOpen.
 */
package com.zenmerex.app.ui.plans

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WorkOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.plans.SchedulePlans
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.GroupTitle
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.sessions.AgentAvatar

@Composable
internal fun UntimedSchedules(
    list: List<HappierClient.Automation>,
    client: HappierClient,
    onOpen: (HappierClient.Automation) -> Unit,
) {
    GroupTitle(
        "На паузе и вручную",
        modifier = Modifier.padding(top = 16.dp, bottom = 6.dp),
    )
    Group {
        // A divider goes before every row except the first, so n rows get n-1 dividers; an empty
        // list draws an empty group under the title.
        list.forEachIndexed { index, automation ->
            if (index > 0) RowDivider()
            // This is null both when no session id is set and when the id is not in the current
            // map; the deleted-chat case below tells these apart by also checking the id.
            val session = automation.existingSessionId?.let { client.sessions.value[it] }
            // The first matching case wins, so an unreadable template hides every other state; a
            // disabled automation whose linked chat is gone shows the deleted-chat label, not the
            // paused one.
            val state = when {
                automation.template == null -> "Не удалось прочитать расписание"

                automation.existingSessionId != null && session == null -> "Чат удалён"

                !automation.enabled -> "На паузе"

                automation.schedule == HappierClient.Schedule.Manual -> "Только вручную"

                else -> "Следующий запуск пока неизвестен"
            }

            // The whole row is the click target and is announced as a button, and the 56dp minimum
            // height keeps short rows easy to tap.
            Row(

                Modifier

                    .fillMaxWidth()

                    .heightIn(min = 56.dp)

                    .clickable(role = Role.Button) { onOpen(automation) },

                verticalAlignment = Alignment.CenterVertically,

            ) {
                // The fixed 48dp slot keeps the text column aligned whichever avatar is drawn.
                Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                    // The assistant avatar wins only when a linked session was found and is an
                    // assistant; otherwise the agent kind is tried, and then a generic icon.
                    if (session?.let(Assistants::isAssistant) == true) {
                        AssistantAvatar(
                            name = Assistants.nameOf(client.accountSettings.value, session),
                            pack = Assistants.avatarOf(client.accountSettings.value, session),
                            size = 28.dp,
                        )
                    } else if (AgentKind.of(automation.agent) != null) {
                        AgentAvatar(AgentKind.of(automation.agent), 28.dp)
                    } else {
                        Icon(
                            Icons.Outlined.WorkOutline,
                            contentDescription = null,
                            Modifier.size(28.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }

                // Weight 1f lets the text take all the width left after the avatar slot.
                Column(
                    Modifier
                        .weight(1f)
                        .padding(end = 16.dp, top = 10.dp, bottom = 10.dp),
                ) {
                    AppText(
                        automation.name,
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )

                    // distinct() drops the status when it equals the target text, so identical
                    // strings appear once rather than as "x · x".
                    AppText(
                        listOf(SchedulePlans.target(automation, client.sessions.value), state).distinct().joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
