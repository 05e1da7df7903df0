/*
 * Shows a chat card for a table invitation and lets the user join the table from it. The card's
 * text comes from the invite's fields. Its mode depends on whether table is null. With a table,
 * the card and an «Открыть» button open it. Without one, a «Сесть» button calls enterTable in a
 * coroutine and opens the game on success. Two remembered states, sitting and failed, carry the
 * join's progress and error across recompositions.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.games.tables.TableFriends
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.PillButton
import kotlinx.coroutines.launch

/**
 * An invitation to a table in the chat: the game, its rules, who calls and who sits already. «Сесть»
 * takes this account's place ([HappierClient.enterTable]) and opens the table; once it sits there
 * ([table] is known) the card just opens it.
 */
@Composable
fun TableInviteCard(client: HappierClient, invite: TableFriends.Invite, table: TableItem?, openGame: ((String) -> Unit)?) {
    // The scope belongs to the composition, so a join still running is cancelled if the card
    // leaves it.
    val scope = rememberCoroutineScope()
    // This is true while a join request runs. It blocks a second tap and changes the button label.
    val sitting = remember { mutableStateOf(false) }
    // Holds the last join error text, or null. It is cleared at the start of each new attempt.
    val failed = remember { mutableStateOf<String?>(null) }
    // The whole card is clickable only when the table is known and openGame is given. Otherwise
    // onClick is null.
    CardSurface(Modifier.widthIn(max = 300.dp).fillMaxWidth(), onClick = openGame?.takeIf { table != null }?.let { open -> { open(invite.table) } }) {
        Column(Modifier.padding(10.dp)) {
            Row(Modifier.padding(start = 4.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.SportsEsports, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                AppText("${invite.game.title} · приглашение", Modifier.padding(start = 6.dp),
                    style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
            // A missing host name falls back to «Друг». Seated and seats print as, for example, «3
            // из 4».
            AppText("${invite.hostName ?: "Друг"} зовёт за стол · ${invite.seated} из ${invite.seats}", style = MaterialTheme.typography.bodyMedium)
            // Blank rules and a timer of zero or less are dropped, and the rest are joined with «
            // · ». With both dropped, the line is an empty string.
            AppText(listOfNotNull(invite.rules.ifBlank { null }, invite.timer.takeIf { it > 0 }?.let(::timerWords)).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // The seated-names line appears only when there are names, and it is capped at two
            // lines.
            if (invite.names.isNotEmpty()) AppText("За столом: " + invite.names.joinToString(", "),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 2)
            failed.value?.let { AppText(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            Row(Modifier.padding(top = 8.dp)) {
                // When the table is known but openGame is null, the row shows no button.
                if (table != null) {
                    if (openGame != null) PillButton(text = "Открыть", onClick = { openGame(invite.table) }, size = ButtonSize.Small)
                } else PillButton(text = if (sitting.value) "Садимся…" else "Сесть", size = ButtonSize.Small, onClick = {
                    if (sitting.value) return@PillButton
                    sitting.value = true; failed.value = null
                    scope.launch {
                        // Any failure from enterTable becomes the error text, with a fallback
                        // message. On success, the game opens only if openGame was given.
                        runCatching { client.enterTable(invite.table) }
                            .onSuccess { openGame?.invoke(invite.table) }
                            .onFailure { failed.value = ErrorText.of(it, "Не получилось сесть — проверьте связь") }
                        // Runs after either outcome, so the button returns to «Сесть» and can be
                        // tapped again.
                        sitting.value = false
                    }
                })
            }
        }
    }
}
