/*
 * Emits the settings rows of a game's home page into the caller's column: a rules row, then either
 * the board-game rows (model, move hints, opponent replies) or the table-game rows (side deck for
 * 21 only, table style, move timer and a chat switch). The rows hold no settings state of their
 * own. Each switch and each timer entry calls setGameSettings with the passed scope and client and
 * a function that copies the settings it is given with one field changed. Navigation rows only
 * call the caller's handlers, and the rules row sets the shared rulesOpen state.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.Style
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.rounded.Style
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.games.tables.TableCards
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.SwitchRow
import com.zenmerex.app.ui.games.tables.TableStyle
import com.zenmerex.app.ui.games.tables.timerWords
import kotlinx.coroutines.CoroutineScope

/**
 * The ColumnScope receiver means this must run inside a Column. The model row's value is null when
 * the assistant list is empty or avatarKey returns null. The timer menu's open flag is remembered
 * inside the table branch, so it is dropped whenever the board branch is composed instead.
 */
@Composable
internal fun ColumnScope.gameHomeSettingsRows(
    game: PlayGame,
    assistants: List<Assistants.Assistant>,
    settings: GameSettings,
    scope: CoroutineScope,
    client: HappierClient,
    onModelClick: () -> Unit,
    onSideDeckClick: () -> Unit,
    onTableStyleClick: () -> Unit,
    rulesOpen: MutableState<Boolean>,
) {
    // This writes the same state GameHomePage reads, which triggers its early return and shows the
    // rules sheet.
    NavRow(title = rulesTitle(game), icon = Icons.AutoMirrored.Outlined.MenuBook, onClick = { rulesOpen.value = true })
    // A non-null board marks board games; every other game gets the table and card settings.
    if (game.board != null) {
        // Игры с доской: модель первого соперника, подсказки ходов и реплики.
        NavRow(title = "Модель для игр", icon = Icons.Outlined.Bolt,
            value = assistants.firstOrNull()?.let { assistant ->
                Assistants.avatarKey(assistant.session)?.let { key ->
                    engineLabel(assistant, settings.engineOf(key, assistant.session.agent))
                }
            },
            onClick = onModelClick)
        // The checked state comes only from the settings parameter, so the switch moves once the
        // settings passed back in reflect the change written through setGameSettings.
        SwitchRow(title = "Возможные ходы", icon = Icons.Outlined.RadioButtonChecked,
            checked = settings.hints, onCheckedChange = {
                setGameSettings(scope, client) { s -> s.copy(hints = it) }
            })
        // This writes the same replies field as the non-Durak table games further down.
        SwitchRow(title = "Реплики соперника", icon = Icons.Outlined.ChatBubbleOutline,
            checked = settings.replies, onCheckedChange = {
                setGameSettings(scope, client) { s -> s.copy(replies = it) }
            })
    } else {
        // «Свой набор» — только для 21.
        if (game == PlayGame.TwentyOne) {
            // When no own deck is saved (sideDeck is null), the count is the size of
            // TableCards.DEFAULT_SIDE_DECK.
            NavRow(
                title = "Свой набор", icon = Icons.Rounded.Style,
                value = "${(settings.sideDeck ?: TableCards.DEFAULT_SIDE_DECK).size} карт",
                onClick = onSideDeckClick,
            )
        }
        // The shown title is whatever TableStyle.of maps the stored tableStyle value to.
        NavRow(
            title = "Стол и карты", icon = Icons.Outlined.Style,
            value = TableStyle.of(settings.tableStyle).title,
            onClick = onTableStyleClick,
        )
        // Время на ход: выбор из 0 и значений TableItem.TIMERS.
        var timerOpen by remember { mutableStateOf(false) }
        // The Box anchors the dropdown to the timer row, so the menu opens at that row.
        Box(contentAlignment = Alignment.TopStart) {
            // timerWords formats both the saved value and every menu entry, so the row reads the
            // same as the entry that was picked.
            NavRow(title = "Время на ход", icon = Icons.Outlined.Timer,
                value = timerWords(settings.tableTimer),
                onClick = { timerOpen = true })
            // Dismissing the menu by tapping outside only closes it and saves nothing. With TIMERS
            // holding a and b, the menu lists 0, a, b in that order.
            DropdownMenu(expanded = timerOpen, onDismissRequest = { timerOpen = false }) {
                // 0 is offered as the first choice ahead of the TIMERS values, and picking any
                // entry closes the menu before saving.
                listOf(0).plus(TableItem.TIMERS).forEach { sec ->
                    DropdownMenuItem(
                        text = { AppText(timerWords(sec)) },
                        onClick = {
                            timerOpen = false
                            setGameSettings(scope, client) { s -> s.copy(tableTimer = sec) }
                        },
                    )
                }
            }
        }

        // Дураку — фразы и смайлы, остальным — реплики соперника.
        when (game) {
            // Durak switches the phrases setting; every other table game switches the same replies
            // setting as board games.
            PlayGame.Durak -> SwitchRow(
                title = "Фразы и смайлы", icon = Icons.Outlined.ChatBubbleOutline,
                checked = settings.phrases, onCheckedChange = {
                    setGameSettings(scope, client) { s -> s.copy(phrases = it) }
                },
            )
            else -> SwitchRow(
                title = "Реплики соперника", icon = Icons.Outlined.ChatBubbleOutline,
                checked = settings.replies, onCheckedChange = {
                    setGameSettings(scope, client) { s -> s.copy(replies = it) }
                },
            )
        }
    }
}
