/*
 * Draws a Durak table from a snapshot by casting its state to Durak.State and wrapping it in a
 * TableView, which every part of the board then reads. Each seat in the service layout gets a
 * plate and, if occupied, a deck mat with fanned cards, a badge and optional trump and discard
 * pile; the cards on the table are scattered in the centre. The local player's buttons and hand
 * come last and report choices only as action strings passed to onAction. The card selection is
 * remembered across recompositions, and most actions go through play, which clears it first.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.games.tables.Durak
import com.zenmerex.app.core.games.tables.TableView

@Composable
private fun DurakBoard(svc: BoardD, snapshot: TableSnapshot?, onAction: (String) -> Unit) {
    // Nothing is drawn when the snapshot is null or its state is not a Durak.State.
    val s = snapshot?.state as? Durak.State ?: return
    val v = TableView(s)
    val cs = LocalColorScheme.current
    DuelFloor(cs) {

        // ── felt + decks ─────────────────────────────────────────────
        val trumpSuit = v.trump?.takeLast(1)
        // The seat index i also serves as the player index for turn, card counts, names, the trump
        // seat and the discard seat.
        svc.layout.forEachIndexed { i, spot ->
            val occupied = svc.seatCount <= 2 || svc.occupied.getOrElse(i) { false }
            SeatPlate(spot = spot, order = i, you = svc.you, turn = v.turn, occupied = occupied, cardsOf = { v.cardsOf(it) })
            if (!occupied) return@forEachIndexed          // empty seat → no deck
            val seatTurn = v.turn == i
            val mine = i == svc.you
            val out = i in v.outSeats
            // Once the game is over, any seat missing from result.losers wins, and with no result
            // every seat does; losers [2] makes seats 0, 1 and 3 dim to 0.55 and show a crown.
            val win = v.over && i !in (v.result?.losers ?: emptyList())
            val pos = spot.position.toTwin()
            val facing = spot.lean.toFacing()
            val (mood, emblem) = durakMood(v, i)
            val mult = 1f
            // Turn colours come first, so a seat that is both out and on turn gets the turn
            // colour, not the out colour.
            val rail = when {
                seatTurn && mine -> MossGold
                seatTurn -> AmberFangs
                out -> 0xFF6BB7FF
                else -> null
            }
            // Only the trump seat's mat gets the trump and the suit taken from the end of trump;
            // the badge turns amber once a seat holds two cards or fewer.
            DeckMat(
                at = pos,
                trump = if (i == svc.trumpSeat) v.trump else null,
                trumpSuit = if (i == svc.trumpSeat) trumpSuit else null,
                avatar = spot.assetPng, youHere = mine,
                tag = if (mine) "YOU" else svc.names[i]?.uppercase(),
                railColor = rail, mood = mood, emblem = emblem,
                facing = facing, flip = spot.flipped,
                alpha = if (out || win) 0.55f else 1f,
                cardW = 54.dp * mult, cardOverlap = 22.dp * mult,
                layoutVertical = { CardFan(v.cardsOf(i), lean = spot.lean) },
                badge = {
                    val n = v.cardsOf(i)
                    val label = if (win) "👑" else if (out) "✓" else "$n"
                    Rune(label, count = 1, shape = "plain", s = Rune.S.Wax, fg = if (n <= 2) AmberFangs else BoneGlow)
                },
            )

            // ── discard (throne-seat only) ─────────────────────────────
            if (i == svc.discardSeat && v.discard > 0) {
                // The pile shows at most 16 cards, so 30 discards still draw 16, shifted 4.2dp
                // left of the seat.
                DiscardCairn(((v.discard).coerceAtMost(16)), 54.dp * mult, 10.dp * mult, 6.dp * mult)
                    .offset(x = pos.x - (4.2.dp * mult), y = pos.y)
            }
        }

        // ── center play area ─────────────────────────────────────────
        TableScatter(items = v.table, tilt = { +1 }, w = 58.dp,
            faceDeck = { _, pair, slot ->
                deckOfCard(v, pair?.second ?: return@TableScatter Durak_Deck, svc, slot.rem(2) == 0).card_Card2014
            },
            widen = 1.25f,
        )
        // trump marker (if not face-up on a deck)
        if (svc.trumpSeat == null && v.trump != null) {
            // The trump is drawn here only when no seat shows it, at a fixed 96dp left of centre
            // and tilted 4 degrees.
            v.trump?.let { trumpCard -> Image(painter = rememberCardPainter(trumpCard), contentDescription = null, modifier = Modifier.size(54.dp).offset(x = (-96).dp, y = 0.dp).rot(4f)) }
        }

        // ── your fan + actions + banner ───────────────────────────────
        var selected by remember { mutableStateOf(emptyList<String>()) }

        // sends an action and clears the current selection
        fun play(action: String) {
            // Clearing before onAction means a sent action never leaves stale cards selected.
            selected = emptyList()
            onAction(action)
        }

        // HandFan tap indexes point into this list.
        val mine = v.hand(svc.you)
        when {
            // After the game ends no buttons are shown.
            v.over -> {}
            // FINISH TURN calls onAction directly, so the selection is kept, and it stays disabled
            // while the table is empty.
            !svc.spectating && v.phase == "attack" && v.attacker == svc.you -> {
                MoonButtonRow("FINISH TURN" to { onAction("done:_") }, disabled = v.table.items.isEmpty(), color = 0xFF8DCB73, cs = cs)
            }
            // TAKE always fires, while BEAT sends beat:1 only when a card is selected.
            !svc.spectating && v.phase == "defend" && v.defender == svc.you -> {
                MoonButtonRow(
                    "TAKE" to { play("take:_") },
                    "BEAT" to { if (selected.isNotEmpty()) play("beat:1") },
                    disabled = false, color = 0xFFE8C87A, cs = cs)
            }
        }

        // The hand is drawn and tappable only on your own turn while not spectating and before the
        // game ends.
        if (!svc.spectating && v.turn == svc.you && !v.over) {
            // your hand
            HandFan(cards = mine, selected = selected,
                lean = 0, faceAt = 2f,
                onTap = { idx, _ ->
                    val card = mine[idx]
                    val picked = card in selected
                    val phase = v.phase
                    if (picked && (phase == "lead" || phase == "throw")) {
                        // tapping an already selected card plays the selection
                        val verb = if (phase == "lead") "attack" else "throw"
                        // With two cards a and b selected while leading, this sends attack:a+b.
                        play(verb + ":" + selected.joinToString("+"))
                        selected = emptyList()
                    } else {
                        // The cases below are tried in order against the tapped card.
                        selected = when {
                            // a single selected card with exactly one target beats it directly
                            picked && phase == "defend" && selected.size == 1 &&
                                v.beatTargets(card).size == 1 && !v.canTransfer(card) -> {
                                // This sends the a field of the one table entry the card can beat,
                                // a slash and the card, then empties the selection.
                                play("beat:" + s.table[v.beatTargets(card)[0]].a + "/" + card)
                                emptyList()
                            }
                            // A second tap on a selected card that plays nothing unselects it.
                            picked -> selected - card
                            // Outside defend, a card joins the selection only when its first
                            // character matches the first selected card's; otherwise it starts a
                            // new one.
                            phase != "defend" && selected.isNotEmpty() && selected[0][0] == card[0] -> selected + card
                            // While defending, a card is added only if it and every selected card
                            // can be transferred and first characters match; otherwise the tap
                            // starts a single-card selection.
                            phase == "defend" && selected.isNotEmpty() ->
                                if (selected.all { v.canTransfer(it) } && v.canTransfer(card) && selected[0][0] == card[0]) {
                                    selected + card
                                } else {
                                    listOf(card)
                                }
                            else -> listOf(card)
                        }
                    }
                },
            )
        }
    }
}

/* ───────── shared board helpers ───────── */

@Composable
private fun ActionPill(label: String, color: Long, disabled: Boolean, cs: com.zenmerex.app.ui.theme.domain.DomainColorScheme, onClick: () -> Unit) {
    // When disabled, the label turns a fixed grey and clicks are off; a tap starts the scale pulse
    // before calling onClick.
    val enabled = !disabled
    val pulse = rememberPressPulse()
    Rune(label, s = Rune.S.Plain, fg = if (disabled) 0xFF5A5650 else color, bg = cs.surface,
        modifier = Modifier.scale(pulse.value).clickable(enabled = enabled, onClickLabel = label) { pulse.tap(); onClick() },
    )
}
