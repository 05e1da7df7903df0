/*
 * Draws the home screen for one chosen game: a card to start play, a group of settings rows, and a
 * button that opens a confirmation sheet for leaving. Three pieces of local state decide what is
 * shown: whether the rules sheet is open, which opponent is being renamed, and whether the leave
 * sheet is open. While the rules sheet is open it replaces the whole screen. Settings edits from
 * the card, the rows and the rename dialog go to setGameSettings together with the remembered
 * scope and the client.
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
 * onBack is reached only through the leave sheet's confirm row, not straight from a tap.
 * onTableStyleClick defaults to a no-op.
 */
@Composable
fun GameHomePage(
    game: PlayGame,
    agents: GameAgents,
    assistants: List<Assistants.Assistant>,
    settings: GameSettings,
    client: HappierClient,
    onBack: () -> Unit,
    onPlay: (GameAgents?) -> Unit,
    /** «Новая игра» после завершения: отметить и зайти в игру под другого агента. */
    onPlayAgain: (GameAgents?) -> Unit,
    onAdvanced: () -> Unit,
    onDiagnostics: () -> Unit,
    onSideDeckClick: () -> Unit,
    onTableStyleClick: () -> Unit = {},
    onModelClick: () -> Unit,
) {
    // The scope belongs to this composable's place in composition. It is handed to the card, the
    // rows and the rename dialog so their settings writes launch in it.
    val scope = rememberCoroutineScope()
    // Открытый лист правил этой игры.
    val rulesOpenState = remember(game) { mutableStateOf(false) }
    var rulesOpen by rulesOpenState
    // Because of the early return below, the rename dialog, the card, the rows and the leave sheet
    // are not composed while the rules are shown. Their remembered state leaves composition, so
    // the name dialog and leave sheet start closed again after the rules close.
    if (rulesOpen) {
        RulesSheetHost(name = rulesTitle(game), onClose = { rulesOpen = false }) {
            // Scrolls on its own so long rules fit the sheet. Sections from GameRules.rulesFor are
            // drawn in order, 10dp apart.
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) { GameRules.rulesFor(game).forEach { RuleSection(it) } }
        }
        // На открытом листе правил — никаких дополнительных overlay-ов (кнопок).
        return
    }

    // Диалог переименования соперника (во всех играх, кроме покера).
    var nameDialog by remember { mutableStateOf<Assistants.Assistant?>(null) }
    // For Poker, nothing is shown even if nameDialog holds an assistant.
    if (game != PlayGame.Poker) {
        // The field starts with the alias stored for the session, falling back to displayName.
        // Saving writes the alias under that session and clears nameDialog, which closes the
        // dialog. Dismissing only clears it.
        nameDialog?.let { sa ->
            AgentNameDialog(sa, settings.aliasOf(sa.session) ?: sa.displayName(assistants),
                onSave = { alias ->
                    setGameSettings(scope, client) { it.putAlias(sa.session, alias) }
                    nameDialog = null
                },
                onDismiss = { nameDialog = null })
        }
    }

    Column(
        Modifier.fillMaxSize().background(GameBg),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // weight(1f) gives this column the height left in the outer one, which gives
        // verticalScroll a bounded height to scroll within.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // onRename sets nameDialog, which is the only link from the card to the dialog above.
            GameHomeCard(game, assistants, settings, scope, client,
                onRename = { nameDialog = it }, onPlay = onPlay, onAdvanced = onAdvanced)
            Group {
                // rulesOpenState is passed so a row can set it to true, triggering the early
                // return at the top.
                gameHomeSettingsRows(game, assistants, settings, scope, client,
                    onModelClick, onSideDeckClick, onTableStyleClick, rulesOpenState)
            }
            Surface(shape = RoundedCornerShape(14.dp), color = GamePanel, border = GameHairline, modifier = Modifier.fillMaxWidth()) {
                Column {
                    // «Бросить игру»: тёмная кнопка, по тапу — лист-подтверждение снизу
                    // с красной строкой «Бросить игру» над «Отмена».
                    // В светлой теме у листа свой фон и скругление.
                    var leaveSheetOpen by remember { mutableStateOf(false) }
                    FilledTonalButton(
                        onClick = { leaveSheetOpen = true },
                        shape = RoundedCornerShape(12.dp),
                        contentPadding = PaddingValues(vertical = 12.dp),
                        colors = ButtonDefaults.filledTonalButtonColors(
                            containerColor = GameChrome,
                            contentColor = GameTextPri,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(Icons.Outlined.Close, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        AppText("Бросить игру", fontWeight = FontWeight.SemiBold)
                    }
                    if (leaveSheetOpen) {
                        // Dark theme passes null for both the background and the corner shape. The
                        // light theme passes a fixed colour and SbRoundBottom. Theme.isDark is
                        // read separately for each argument.
                        val sheetBg = if (com.zenmerex.app.core.theme.Theme.isDark) null else androidx.compose.ui.graphics.Color(0xFFE4E4E4)
                        RulesSheetHost(name = "Бросить игру", onClose = { leaveSheetOpen = false }, background = sheetBg, cornerShape = if (com.zenmerex.app.core.theme.Theme.isDark) null else SbRoundBottom) {
                            // Заголовок «Бросить игру» уже показан выше —
                            // без дублирующей строки в теле.
                            DestructiveRow("Бросить игру", destructiveDangerRed()) {
                                // The sheet is closed before onBack, so it is not left open if
                                // this screen stays composed.
                                leaveSheetOpen = false
                                onBack()
                            }
                            // Cancel only closes the sheet and leaves the game running.
                            SecondaryValueRow(topCategory, 1, "Отмена") {
                                leaveSheetOpen = false
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The when has no else, so it compiles only while every PlayGame value has a branch. Four table
 * games take their title from PlayGame.tableTitles, and a missing entry falls back to "игры",
 * giving "Правила игры".
 */
private fun rulesTitle(game: PlayGame): String = when (game) {
    PlayGame.Reversi -> "Правила реверси"
    PlayGame.Battleship -> "Правила морского боя"
    PlayGame.Durak -> "Правила Дурака"
    PlayGame.TwentyOne -> "Правила 21"
    PlayGame.War, PlayGame.TwoKings, PlayGame.Tales, PlayGame.Dominoes -> "Правила ${PlayGame.tableTitles[game] ?: "игры"}"
    PlayGame.Chess -> "Правила шахмат"
    PlayGame.Draughts -> "Правила шашек"
    PlayGame.Go -> "Правила го"
    PlayGame.Poker -> "Правила покера"
}
