/*
 * Draws a small preview tile for one table, taking all its data from the TableView and using the
 * settings only to look up assistant avatars. A board-game table shows its current board from the
 * viewer's side, or the game's art when there is no board to show. A card table draws an emerald
 * felt inside a rounded inner box. Durak tables show up to two cards in play and up to four other
 * seats, each as a face disc. Every other card table shows up to four cards of its own and the
 * opponent's rows, a gold badge with its own total, and the opponent's disc.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameView
import com.zenmerex.app.core.games.Side
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.games.tables.CardFace
import com.zenmerex.app.ui.games.tables.DeckArt
import com.zenmerex.app.ui.games.tables.Felt
import com.zenmerex.app.ui.games.tables.SeatFaceDisc
import com.zenmerex.app.ui.games.tables.TableCard
import com.zenmerex.app.ui.games.tables.feltLight
import kotlinx.serialization.json.JsonObject

/**
 * The caller's modifier sizes the tile. Both branches clip it to 14dp corners, fill it with the
 * same dark colour and pad it by 7dp before drawing.
 */
@Composable
fun TableThumb(v: TableView, settings: JsonObject, modifier: Modifier) {
    if (v.kind.board) {
        // The remember is keyed on v.table alone, so the GameView is rebuilt only when the table
        // changes. It is null while the table is waiting or when asBoardGame yields nothing. Seat
        // 1 is viewed as Black; any other value of me is viewed as White.
        val game = remember(v.table) { if (v.waiting) null else v.table.asBoardGame()?.let { GameView(it, if (v.me == 1) Side.Black else Side.White) } }
        Box(modifier = modifier.clip(RoundedCornerShape(14.dp)).background(Color(0xFF1C1B20)).padding(7.dp), contentAlignment = Alignment.Center) {
            if (game == null) {
                // No board to show yet: the game's art instead.
                BoardGameArt(PlayGame.of(v.kind), modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)))
            } else {
                // The board comes from the last replay state. The marks use the path of the last
                // played move, and an empty path when no move has been played. The board is
                // flipped when the viewer plays Black, and aspectRatio(1f) keeps it square inside
                // the tile.
                GameBoard(
                    board = game.replay.last.board,
                    draughts = game.draughts,
                    marks = BoardMarks(game.replay.played.lastOrNull()?.path.orEmpty()),
                    description = "",
                    modifier = Modifier.aspectRatio(1f),
                    flipped = game.me == Side.Black,
                    false,
                    radius = 10.dp,
                )
            }
        }
        // Returning here keeps the card-table drawing below from also running for board games.
        return
    }
    // A card table: felt with the cards in play and the seats.
    Box(modifier = modifier.clip(RoundedCornerShape(14.dp)).background(Color(0xFF1C1B20)).padding(7.dp), contentAlignment = Alignment.TopStart) {
        // The felt is painted behind the children over the inner box's full size, so the cards and
        // discs draw on top of it. The 60dp corner clip gives the felt its rounded table shape.
        Box(
            modifier =
                Modifier.fillMaxSize().clip(RoundedCornerShape(60.dp)).drawBehind {
                    feltLight(Felt.Emerald, Rect(Offset.Zero, size), cx = 0.45f, cy = 0.70f, rx = 0.60f)
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Either seat may be null; the code below drops null seats rather than drawing them.
            val me = v.me
            val opp = v.opponent
            // The attack and defence cards of each pair are flattened in order, and the first two
            // are kept. For example, pairs (A1, D1) and (A2, none) give A1 and D1. When there are
            // no pairs, the list is empty and the first two cards of the own hand are shown
            // instead.
            if (v.kind == TableRules.Kind.Durak) {
                // Cards in play over the middle; the other seats along the bottom edge.
                val inPlay =
                    v.pairs.flatMap { listOfNotNull(it.a, it.d) }.take(2).ifEmpty { v.myCards.take(2) }
                Row(
                    modifier = Modifier.align(Alignment.Center).offset(y = (-10).dp),
                    horizontalArrangement = Arrangement.spacedBy((-10).dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The first card uses Night art and is tilted -8°; the second uses Classic art
                    // and is tilted 6°. The negative spacing makes them overlap by 10dp, and each
                    // is about 28.6dp wide (40dp / 1.4).
                    inPlay.forEachIndexed { i, c ->
                        val side = if (i == 0) DeckArt.Night else DeckArt.Classic
                        TableCard(
                            face = CardFace.Play(c, side),
                            width = 40.dp / 1.4f,
                            modifier =
                                Modifier.graphicsLayer {
                                    rotationZ = if (i == 0) -8f else 6f
                                },
                        )
                    }
                }
                Row(
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // At most four other seats are drawn. The 2dp ring in the tile's colour
                    // separates neighbouring discs, and an avatar pack is looked up only when the
                    // seat has an assistant.
                    v.others.take(4).forEach { p ->
                        Box(
                            modifier =
                                Modifier
                                    .border(2.dp, Color(0xFF1C1B20), CircleShape),
                        ) {
                            SeatFaceDisc(
                                name = v.nameOf(p),
                                pack = v.assistantOf(p)?.let { Assistants.avatarByKey(settings, it) },
                                human = v.seat(p).human,
                                size = 22.dp,
                                id = v.seat(p).person,
                            )
                        }
                    }
                }
                // This leaves only the inner Box's content lambda, so the rows layout below is
                // used only for kinds other than Durak.
                return@Box
            }
            // Rows are stacked with the own row first and then the opponent's, and null seats are
            // left out.
            Column(
                modifier = Modifier.align(Alignment.Center).offset(y = (-8).dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                listOfNotNull(me, opp).forEach { p ->
                    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Each card shows its main value when it has one. Otherwise it shows its
                        // side with Night art, so a card with neither would throw at the !!.
                        v.row(p).take(4).forEach { card ->
                            TableCard(
                                face = card.main?.let { CardFace.Main(it) } ?: CardFace.Side(card.side!!, DeckArt.Night),
                                width = 24.dp / 1.4f,
                            )
                        }
                        // The badge appears only beside the own row and only when that row has
                        // cards. It shows v.total(p), which is not computed from the at most four
                        // cards drawn.
                        if (p == me && v.row(p).isNotEmpty()) {
                            // The own row's total, beside that row.
                            Box(
                                modifier =
                                    Modifier
                                        .padding(start = 4.dp)
                                        .size(30.dp)
                                        .clip(CircleShape)
                                        .background(
                                            Brush.verticalGradient(listOf(Color(0xFFF8DE8C), Color(0xFFE0A928))),
                                        ),
                                contentAlignment = Alignment.Center,
                            ) { AppText(v.total(p).toString(), color = Color(0xFF2A2110), fontSize = 14.sp, fontWeight = FontWeight.ExtraBold) }
                        }
                    }
                }
            }
            // The opponent's seat along the bottom edge.
            if (opp != null) {
                // The opponent's disc is 24dp, slightly larger than the 22dp seat discs drawn on
                // Durak tables.
                Box(
                    modifier =
                        Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 8.dp)
                            .border(2.dp, Color(0xFF1C1B20), CircleShape),
                ) {
                    SeatFaceDisc(
                        name = v.nameOf(opp),
                        pack = v.assistantOf(opp)?.let { Assistants.avatarByKey(settings, it) },
                        human = v.seat(opp).human, size = 24.dp, id = v.seat(opp).person,
                    )
                }
            }
        }
    }
}
