/*
 * Renders game cards shown inside the chat and a compact bar for the active game with an
 * assistant, all driven by state flows observed from the client. GameCardItem resolves an id
 * against the client's games first, then against its tables, and an invite takes priority over
 * both, handing off to TableInviteCard or TableChatCard. A plain game is wrapped in a GameView.
 * Its latest position is drawn as a static board, with status text built by headWord, footWord and
 * subWord, which also feed the accessibility descriptions. Opening always goes through
 * LocalOpenGame: when it is null, cards stop being clickable, the open icon and the "Ходить"
 * button disappear, and GamesBar draws nothing.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.games.GameItem
import com.zenmerex.app.core.games.GameView
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.games.tables.TableFriends
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.model.Delegations
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonSize
import com.zenmerex.app.ui.common.CardSurface
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.cardColor
import com.zenmerex.app.ui.common.tapClickable
import com.zenmerex.app.ui.games.tables.TableInviteCard

import kotlinx.serialization.json.JsonObject

/** Обработчик открытия партии по id; `null` — открывать некуда. */
val LocalOpenGame = staticCompositionLocalOf<((String) -> Unit)?> { null }

/**
 * Chat card for one game id. It recomposes whenever the games map, the tables map or the account
 * settings flow emits a new value.
 */
@Composable
fun GameCardItem(client: HappierClient, gameId: String, invite: TableFriends.Invite? = null) {
    val items by client.games.items.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val openGame = LocalOpenGame.current
    // item is null both when the id is absent and when the stored entry holds no item, and both
    // cases lead to the table fallback.
    val stored = items[gameId]; val item = stored?.item
    // Партии с таким id нет — ищем матч за столом.
    val tables by client.allTables.collectAsState()
    // A game item with this id always wins over a table with the same id, because the table is
    // looked up only when no item exists.
    val table = if (item != null) null else tables[gameId]
    Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        // The invite branch is checked first, so it shows even when a game item exists. In that
        // case table is null, because the lookup above was skipped.
        if (invite != null)
            TableInviteCard(client, invite, table, openGame)
        else if (table != null)
            TableChatCard(client, TableView(table), settings ?: JsonObject(emptyMap()), openGame)
        else if (item == null)
            // Plain label shown when the id matches neither a game nor a table, such as before the
            // maps have loaded.
            AppText("Партия", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        else {
            // The GameView is rebuilt only when item changes by equality, so recompositions caused
            // by other state reuse it.
            val view = remember(item) { GameView(item) }
            // onClick is null without an open handler, so the card is not clickable then.
            CardSurface(
                Modifier.widthIn(max = 300.dp).fillMaxWidth()
                    .semantics(mergeDescendants = true) { contentDescription = cardWords(view) },
                onClick = openGame?.let { open -> { open(gameId) } },
            ) {
                Column(Modifier.padding(10.dp)) {
                    Row(Modifier.padding(start = 4.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.SportsEsports, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                        AppText("${item.kind.title} · ${headWord(view)}",
                            Modifier.padding(start = 6.dp).weight(1f),
                            style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (openGame != null)
                            Icon(Icons.AutoMirrored.Outlined.OpenInNew, null, Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // Shows the final replay position. lastMove highlights the from and to squares
                    // of the last played move and is empty before any move. The board is flipped
                    // only when the viewer plays Black, and a null side leaves it unflipped.
                    GameBoard(view.replay.last.board, view.draughts,
                        BoardMarks(last = view.replay.played.lastOrNull()?.let { listOf(it.from, it.to) } ?: emptyList(),
                            check = view.replay.last.check),
                        "",
                        flipped = view.me == Side.Black, radius = 12.dp)
                    Row(Modifier.padding(start = 2.dp, top = 8.dp).heightIn(min = 40.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // The viewer's own badge appears on their turn; otherwise the opponent's
                        // face appears, with the thinking indicator taken from the view.
                        if (view.myTurn) MeBadge(client, 30.dp)
                        else OpponentFace(view, settings, 30.dp, thinking = view.thinking)
                        Column(Modifier.padding(start = 8.dp).weight(1f)) {
                            AppText(footWord(view), color = if (view.myTurn) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                                fontWeight = FontWeight.SemiBold, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                            AppText(subWord(view), color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1,
                                style = MaterialTheme.typography.bodySmall)
                        }
                        // The move button needs both the viewer's turn and a handler, since the
                        // handler is what opens the board.
                        if (view.myTurn && openGame != null)
                            PillButton(text = "Ходить", onClick = { openGame(gameId) }, size = ButtonSize.Small)
                    }
                }
            }
        }
    }
}

/**
 * Short lowercase status for titles. The first matching case wins, so a finished game never reads
 * "ваш ход". When myResult is null, a finished game falls back to "конец". For example, a result
 * of "Победа" becomes "победа".
 */
private fun headWord(v: GameView): String = when {
    v.over -> v.myResult()?.lowercase() ?: "конец"
    v.myTurn -> "ваш ход"
    v.thinking -> "ход ${Delegations.genitive(v.opponentName)}"
    else -> statusWord(v).lowercase()
}

/**
 * Capitalised counterpart of headWord with the same case order. It is used for the card footer,
 * cardWords and the bar's accessibility text. The thinking case adds an ellipsis.
 */
private fun footWord(v: GameView): String = when {
    v.over -> v.resultTitle()
    v.myTurn -> "Ваш ход"
    v.thinking -> "Ход ${Delegations.genitive(v.opponentName)}…"
    else -> statusWord(v)
}

/**
 * For a finished game it returns the result line. Otherwise it gives the move number plus the
 * viewer's colour: moveNumber 12 with me = White gives "12-й ход · вы белыми", and a null side
 * gives just "12-й ход".
 */
private fun subWord(v: GameView): String {
    if (v.over) return v.resultLine()
    val me = v.me
    return "${v.moveNumber}-й ход" + when (me) {
        null -> ""
        Side.White -> " · вы белыми"
        else -> " · вы чёрными"
    }
}

/**
 * Single spoken description for the merged card semantics. It names the game kind and the opponent
 * in the instrumental case, followed by the footer and sub lines.
 */
private fun cardWords(v: GameView): String =
    "${v.game.kind.title} с ${Delegations.instrumental(v.opponentName)}: ${footWord(v)}, ${subWord(v)}"

/** Незаконченная партия с ассистентом: сначала та, где мой ход, затем самая свежая. */
fun barGame(all: Collection<GameItem>, assistantKey: String): GameView? =
    all.asSequence()
        .filter { g -> listOf(g.white, g.black).any { it.assistant == assistantKey } }
        .map { GameView(it) }
        .filter { !it.over && it.stuck == null }
        .sortedWith(compareByDescending<GameView> { it.myTurn }.thenByDescending { it.game.updatedAt })
        .firstOrNull()

/** Полоса активной партии с ассистентом; тап открывает доску. */
@Composable
fun GamesBar(client: HappierClient, assistantKey: String) {
    val items by client.games.items.collectAsState()
    val settings by client.accountSettings.collectAsState()
    // An absent handler ends composition here, so nothing is emitted and the bar takes no space.
    val openGame = LocalOpenGame.current ?: return          // нет обработчика — нет и полосы
    // barGame reruns only when assistantKey or the items map changes. It returns early when there
    // is no unfinished, non-stuck game with that assistant.
    val view = remember(assistantKey, items) { barGame(items.values.map { it.item }, assistantKey) } ?: return
    // The whole row is one tap target that opens the chosen game. Its children merge into one
    // accessibility node.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(18.dp)).background(cardColor())
            .tapClickable { openGame(view.game.id) }.heightIn(min = 44.dp)
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .semantics(mergeDescendants = true) {
                contentDescription = "${view.game.kind.title}: ${footWord(view)}. Открыть доску"
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The board is squeezed into a 28 dp box as a thumbnail, with no move or check marks.
        Box(Modifier.size(28.dp), contentAlignment = Alignment.TopStart) {
            GameBoard(view.replay.last.board, view.draughts, BoardMarks(), "", radius = 6.dp)
        }
        AppText(view.game.kind.title, Modifier.padding(start = 10.dp),
            fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        // Takes the remaining width so the opponent face and chevron stay pinned to the end. The
        // status is highlighted only on the viewer's turn.
        AppText(" · ${headWord(view)}", Modifier.weight(1f),
            color = if (view.myTurn) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        // Always shown, whoever's turn it is, unlike the card, which swaps in the viewer's badge.
        OpponentFace(view, settings, 28.dp, thinking = view.thinking)
        Spacer(Modifier.size(4.dp))
        Icon(Icons.Outlined.ChevronRight, null, Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Карточка матча за столом в чате. */
@Composable
private fun TableChatCard(client: HappierClient, view: TableView, settings: JsonObject, openGame: ((String) -> Unit)?) {
    val id = view.table.id
    // Local title status that follows headWord's priority: a finished match gives the lowercase
    // result word or "конец", then "ваш ход", then the lowercase table status.
    val headWord = if (view.over) tableResultWord(view)?.lowercase() ?: "конец"
        else if (view.myTurn) "ваш ход" else tableStatus(view).lowercase()
    CardSurface(
        Modifier.widthIn(max = 300.dp).fillMaxWidth()
            .semantics(mergeDescendants = true) {
                // The spoken description always uses tableStatus, even for a finished match, and
                // adds the score line.
                contentDescription = "${view.kind.title}: ${tableStatus(view)}, счёт ${view.scoreLine()}"
            },
        onClick = openGame?.let { open -> { open(id) } },
    ) {
        Column(Modifier.padding(10.dp)) {
            Row(Modifier.padding(start = 4.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Rounded.SportsEsports, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                AppText("${view.kind.title} · $headWord", Modifier.padding(start = 6.dp).weight(1f),
                    style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (openGame != null)
                    Icon(Icons.AutoMirrored.Outlined.OpenInNew, null, Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Table preview in place of a board, kept at least 160 dp tall.
            TableThumb(view, settings, Modifier.fillMaxWidth().heightIn(min = 160.dp))
            Row(Modifier.padding(start = 2.dp, top = 8.dp).heightIn(min = 40.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // A finished match shows its result title; otherwise it shows the live table
                    // status. It is highlighted only on the viewer's turn.
                    AppText(if (view.over) view.resultTitle() else tableStatus(view),
                        color = if (view.myTurn) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                    // While in play, this line shows the score and the sets needed. For example,
                    // setsToWin = 3 gives "счёт <scoreLine> · до 3 " followed by winsWord(3).
                    AppText(if (view.over) view.resultLine()
                        else "счёт ${view.scoreLine()} · до ${view.setsToWin} ${TableView.winsWord(view.setsToWin)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1,
                        style = MaterialTheme.typography.bodySmall)
                }
                // Same rule as the game card: the move button needs both the viewer's turn and a
                // handler.
                if (view.myTurn && openGame != null)
                    PillButton(text = "Ходить", onClick = { openGame(id) }, size = ButtonSize.Small)
            }
        }
    }
}
