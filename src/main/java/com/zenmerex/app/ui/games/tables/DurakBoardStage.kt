/*
 * Draws a Durak card table inside a box: the deck with its trump, the discard pile, the opponents'
 * seats with their card fans, lines and away or dropped states, the bout's attack and defence
 * pairs, and the player's own hand. DurakBoard reads everything from the BoardD view and Stage,
 * and reports moves through onAct as strings such as "beat:A/B", "transfer:X+Y", "attack:…" or
 * "throw:…". The picked cards live in one MutableState keyed by table id; hand taps and the dashed
 * table slots share it, and durakBoardPlay clears it before each move is sent. Each card passes
 * Flying a flag that is true only for keys missing from a remembered set, and that set is filled
 * without flags on the first composition of a table. durakBoardBeat, deckOfCard and durakMood
 * derive the beat move, a card's deck art and a seat's mood from the view and its log.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Redo
import androidx.compose.material.icons.outlined.Style
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.core.games.tables.TableCards
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.PersonOff
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.core.games.tables.Durak
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.platform.reduceMotion
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.tapClickable
import kotlin.math.max
import kotlin.math.min

@Composable
fun BoxScope.DurakBoard(b: BoardD, s: Stage, onAct: (String) -> Unit) {
    val v = b.v
    // Without Durak state nothing is drawn, not even the table shell, because this return comes
    // before TableShell.
    val dk = v.dk ?: return
    val me = v.me
    val n = v.n
    // The layout depends only on the player count, so it is rebuilt only when n changes.
    val d = remember(n) { layoutD(n) }
    val reduced = reduceMotion()
    val trump = v.trump
    val over = v.over
    val others = v.others
    val deck = b.common

    // The game title goes on the felt only when the layout allows a logo and the style is not
    // Lamp.
    TableShell(s, b.style, b.dark, b.felt, if (d.logo && b.style != TableStyle.Lamp) v.kind.title else null)

    // Колода и козырь под ней; козырь виден, пока в колоде есть карты.
    val stock = v.stock
    // With stock 0 this block draws nothing: tc becomes null and the back count below is zero.
    if (stock > 0 || (v.trumpCard != null && !over)) {
        // The trump lies turned almost sideways under the backs and is shown only while cards
        // remain in the stock.
        val tc = if (stock > 0) v.trumpCard else null
        if (tc != null) {
            val tsz = s.d(d.deckW)
            TableCard(
                CardFace.Play(tc, deck), tsz,
                Modifier.around(s, d.deck.x + d.deckW * 0.34f, d.deck.y + d.deckW * 0.05f, d.deckW, d.deckW * 1.4f)
                    .graphicsLayer { rotationZ = 87.6f },
            )
        }
        // Backs are min(3, stock - 1), since the last card in the stock is the trump: stock 1
        // gives 0 backs, stock 2 gives 1, stock 10 gives 3, each nudged up and left to look
        // stacked.
        repeat(minOf(3, (stock - 1).coerceAtLeast(0))) { ci ->
            val sz = s.d(d.deckW)
            TableCard(
                CardFace.Back(deck), sz,
                Modifier.around(s, d.deck.x - ci * 1.2f, d.deck.y - ci * 1.6f, d.deckW, d.deckW * 1.4f)
                    .graphicsLayer { rotationZ = -8f },
            )
        }
        if (stock > 0) {
            Row(
                Modifier.at(s, d.deck.x - 22f, d.deck.y + d.deckW * 0.72f + 8f)
                    .clip(RoundedCornerShape(s.d(13f))).background(Color.Black.copy(0.42f))
                    .padding(horizontal = s.d(10f), vertical = s.d(4f))
                    .semantics(true) {
                        // With no trump suit the description simply ends after the word for trump.
                        contentDescription =
                            "В колоде $stock, козырь " + (trump?.let { TableCards.suitWord(it) } ?: "")
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.Style, null, Modifier.size(s.d(15f)),
                    tint = Color.White,
                )
                AppText(" ${v.stock}", color = Color.White, fontSize = s.sp(13f), fontWeight = FontWeight.Bold)
            }
        }
    }

    // Бита стопка.
    if (v.beaten > 0) {
        // The pile always shows three fixed, tilted backs, whatever the beaten count.
        listOf(Triple(-4f, 2f, -16f), Triple(3f, -2f, 11f), Triple(0f, 0f, -3f)).forEach { (ox, oy, rot) ->
            TableCard(
                CardFace.Back(deck), s.d(d.bitoW),
                Modifier.around(s, d.bito.x + ox, d.bito.y + oy, d.bitoW, d.bitoW * 1.4f)
                    .graphicsLayer { rotationZ = rot },
            )
        }
        FeltChip(s, "бито", Modifier.at(s, d.bito.x - 22f, d.bito.y + d.bitoW * 0.72f + 8f))
    }

    // Соперники и их места на столе.
    val spots = buildMap<Int, SpotD> {
        // Opponents are matched to layout spots by index; one beyond the layout's spot list gets
        // no spot and is not drawn.
        others.forEachIndexed { i, p -> d.others.getOrNull(i)?.let { put(p, it) } }
    }
    for ((p, seat) in spots) {
        val info = v.seat(p)
        val turn = v.turn != null && v.turn == p
        val (mood, say) = durakMood(v, p)
        // The turn seat gets the board timer, or a full 1f when there is none; other seats get
        // null.
        SeatFace(s, b.style, b.dark, seat.face, seat.size, v.nameOf(p),
            b.packOf(p), info.human, v.cardsOf(p), if (turn) b.timer ?: 1f else null, mood, say,
            person = info.person, me = p == v.me)
        if (v.cardsOf(p) > 0) {
            // A flat fan spaces its backs by 7, a tilted one by 5.5.
            BackFan(s, seat.fan.x, seat.fan.y, seat.fanW, v.cardsOf(p), b.deckOf(p),
                seat.fanAngle, if (seat.fanAngle == 0f) 7f else 5.5f)
        }
        // Реплики и эмодзи показываем, только если они включены.
        val line = v.seatLine(p, b.now)
            ?.takeIf { (if (it.kind == null) b.replies else b.phrases) }
        // Lines with a null kind need replies turned on; lines with any kind need phrases turned
        // on.
        if (line != null) {
            if (line.kind == "emoji") {
                // Эмодзи — над портретом.
                EmojiPop(
                    s, line,
                    Offset(seat.face.x + seat.size / 2f + 22f, seat.face.y - seat.size / 2f + 6f),
                )
            } else {
                // The bubble is dark only on a dark board whose style is not Casino.
                SeatBubble(s, line.text, seat.bubble, seat.bubbleRight,
                    b.dark && b.style != TableStyle.Casino)
            }
        }
        val stateOfSeat = LocalSeatState.current
        val st = stateOfSeat(p)
        // Dropped wins over away, and away wins over the ordinary state marker, which is hidden
        // behind a text bubble but not behind an emoji.
        if (info.dropped != null) {
            DroppedSeat(s, seat.face, seat.size)
        } else if (st == SeatState.Away) {
            // The away callback is bound to this seat; with no onAway the away seat cannot be
            // tapped.
            AwaySeat(this, s, seat.face, seat.size, b.onAway?.let { cb -> { cb(p) } }, v.nameOf(p))
        } else if (line == null || line.kind == "emoji") {
            // Состояние места не рисуем поверх пузыря с репликой.
            st?.let { SeatStateAt(s, it, seat.bubble, seat.bubbleRight) }
        }
    }

    // Выбранные в руке карты.
    val selectedState = remember(v.table.id) { mutableStateOf(listOf<String>()) }
    // Picked card ids; the list starts empty again whenever the table id changes.
    var selected by selectedState
    // В выборе остаются только карты, которые можно сыграть.
    LaunchedEffect(v.myTurn, v.table.log.size) {
        // Runs when the turn flag or the log length changes, so a pick that turned unplayable
        // after a move is dropped.
        selected = selected.filter { it in v.playable }
    }
    val myTurn = v.myTurn
    // Phase is null off turn, which hides every slot and disables every hand tap below.
    val phase = if (myTurn) v.phase else null

    // Ключи уже показанных карт стола и руки: прилетают только новые.
    val known = remember(v.table.id) { HashSet<String>() }
    // При первом показе стола ничего не летит.
    val first = remember(v.table.id) { mutableStateOf(false) }
    // Keys carry the bout and pair index, so the cards of a new bout count as new even in the same
    // places.
    val atkIds = dk.table.flatMapIndexed { i, pr ->
        listOfNotNull("t:${dk.bout}:$i:a", if (pr.d != null) "t:${dk.bout}:$i:d" else null)
    }
    val handIds = v.myCards.map { "h:$it" }
    // On the first composition for a table, every card already shown is marked known, so nothing
    // flies in.
    if (!first.value) {
        known.addAll(atkIds + handIds)
        first.value = true
    }
    // newIds is taken before the SideEffect adds the current keys, so a card is flagged new only
    // in the composition where it first appears.
    val newIds = (atkIds + handIds).filterNot(known::contains).toSet()
    SideEffect { known.addAll(atkIds); known.addAll(handIds) }
    val places = pairPlaces(dk.table.size, d.pairs, d.pairW, d.pairGap)
    val pairW = d.pairW
    val handY = d.handY
    // Точка своей руки, откуда летят свои карты.
    val myFrom = Offset(206f, handY)
    // Место из последней записи журнала, где оно указано: оттуда летит карта атаки.
    val lastSaid = v.table.log.lastOrNull { it.s != null }
    // Attack cards fly from the seat of the latest log entry that has a seat, or from the deck
    // when none has one.
    val speaker = lastSaid?.s
    dk.table.forEachIndexed { i, pr ->
        val to = places[i]
        // Each pair takes its attack and defence tilts from PAIR_TURNS, cycling by pair index.
        val (tilt, defTilt) = PAIR_TURNS[i % PAIR_TURNS.size]
        val atkId = "t:${dk.bout}:$i:a"
        val atkVisible = atkId in newIds
        // Start and end points are card centres moved by half a width and 0.7 of a width, the
        // top-left of a card 1.4 widths tall.
        Flying(
            s, atkId, atkVisible,
            durakBoardFromOf(d, me, myFrom, spots, speaker) - Offset(pairW / 2f, pairW * 0.7f), to - Offset(pairW / 2f, pairW * 0.7f),
            pairW, tilt, reduced, 320,
        ) { m ->
            TableCard(
                CardFace.Play(pr.a, deckOfCard(v, pr.a, b, attack = true)), s.d(pairW), m,
            )
        }
        // Битая карта встаёт чуть со сдвигом — пара читается парой.
        val dTo = to + Offset(pairW * 0.22f, pairW * 0.26f)
        // A defence card flies from the defender's point: the own hand, the defender's face, or
        // the deck.
        pr.d?.let { dCard ->
            val dId = "t:${dk.bout}:$i:d"
            val defVisible = dId in newIds
            Flying(
                s, dId, defVisible,
                durakBoardFromOf(d, me, myFrom, spots, v.defender) - Offset(pairW / 2f, pairW * 0.7f), dTo - Offset(pairW / 2f, pairW * 0.7f),
                pairW, defTilt, reduced, 320,
            ) { m ->
                TableCard(
                    CardFace.Play(dCard, deckOfCard(v, dCard, b, attack = false)), s.d(pairW), m,
                )
            }
        } ?: run {
            // Место, куда защита кладёт одну выбранную карту, если она бьёт эту.
            if (phase == "defend" && selected.size == 1 && i in v.beatTargets(selected[0])) {
                // This slot appears only on the defence, with exactly one pick that beatTargets
                // says can cover pair i.
                val cardId = selected[0]
                val dash = Color(0xFFF2C14E)
                Box(
                    Modifier.around(s, dTo.x, dTo.y, pairW, pairW * 1.4f)
                        .graphicsLayer { rotationZ = defTilt }
                        .dashed(dash, s.d(pairW * 0.1f), s.d(2f), dash.copy(0.16f))
                        .tapClickable(onClickLabel = "Покрыть") { durakBoardPlay(onAct, selectedState, "beat:${pr.a}/$cardId") }
                        .semantics {
                            contentDescription = "Покрыть ${TableCards.cardText(pr.a)} картой ${TableCards.cardText(cardId)}"
                            role = Role.Button
                        },
                )
            }
        }
    }
    // Перевод: у защищающегося — слот справа от последней пары.
    if (phase == "defend" && selected.isNotEmpty() && selected.all { v.canTransfer(it) } && places.isNotEmpty()) {
        // The transfer slot sits 1.25 pair widths right of the last pair, so it needs at least one
        // pair on the table.
        val tp = places.last() + Offset(pairW * 1.25f, 0f)
        Box(Modifier.around(s, tp.x, tp.y, pairW, pairW * 1.4f)
            .dashed(Color(0xFF7FD3FF), s.d(pairW * 0.1f), s.d(2f), Color(0xFF7FD3FF).copy(0.16f))
            .tapClickable(onClickLabel = "Перевести") { if (selected.isNotEmpty()) durakBoardPlay(onAct, selectedState, "transfer:" + selected.joinToString("+")) }
            .semantics {
                // With no transfer target the description is the bare verb.
                val who = v.transferTo?.let { v.nameOf(it) }
                contentDescription = "Перевести " + (who ?: "")
                role = Role.Button
            })
        Row(
            Modifier.at(s, tp.x - 46f, tp.y + pairW * 0.7f + 8f)
                .clip(RoundedCornerShape(s.d(13f))).background(Color(0xFF0A3C5A).copy(0.6f))
                .padding(horizontal = s.d(10f), vertical = s.d(4f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.AutoMirrored.Rounded.Redo, null, Modifier.size(s.d(16f)),
                tint = Color(0xFFBFE9FF),
            )
            AppText(" перевод", color = Color(0xFFBFE9FF), fontSize = s.sp(13f), fontWeight = FontWeight.Bold)
        }
    }
    // Зайти или подкинуть: пунктирный слот на месте следующей пары.
    if ((phase == "lead" || phase == "throw") && selected.isNotEmpty()) {
        // The next place comes from laying out one more pair than the table holds and taking the
        // last one.
        val np = pairPlaces(dk.table.size + 1, d.pairs, pairW, d.pairGap).last()
        // Leading is sent as an "attack" move, throwing keeps the phase name, matching the hand's
        // own mapping.
        val tone = if (phase == "lead") "attack" else "throw"
        Box(Modifier.around(s, np.x, np.y, pairW, pairW * 1.4f)
            .dashed(Color.White.copy(0.75f), s.d(pairW * 0.1f), s.d(2f), Color.White.copy(0.1f))
            .tapClickable(onClickLabel = if (phase == "lead") "Зайти" else "Подкинуть") { if (selected.isNotEmpty()) durakBoardPlay(onAct, selectedState, tone + ":" + selected.joinToString("+")) }
            .semantics {
                val word = if (phase == "lead")
                    "Зайти с "
                else
                    "Подкинуть "
                contentDescription = word + selected.joinToString(" ") { TableCards.cardText(it) }
                role = Role.Button
            })
    }
    // BoutGone gets the current places and seat spots.
    BoutGone(s, v, d, places, spots, reduced, deck, b)
    // Своя рука.
    me?.let {
        val handCount = v.myCards.size
        // The gap is capped so the hand spans at most 388 minus one card width: with handW 60 and
        // 8 cards the cap is (388 - 60) / 7 ≈ 46.9.
        val spread = if (handCount > 1) min(d.spread, (388f - d.handW) / (handCount - 1)) else d.spread
        val handW = d.handW
        v.myCards.forEachIndexed { i, id ->
            val x = 206f + (i - (handCount - 1) / 2f) * spread
            val raised = id in selected
            // Cards drop along an arc by 2.2 times the squared distance from the centre, at most
            // 30; with 5 cards the ends drop 8.8 and the middle 0, and a picked card rises 24.
            val y = d.handY + min((i - (handCount - 1) / 2f) * (i - (handCount - 1) / 2f) * 2.2f, 30f) - if (raised) 24f else 0f
            // Only a card in the playable list, on the player's turn, reacts to taps.
            val playable = phase != null && id in v.playable
            // On the player's turn the other cards are dimmed; off turn none are.
            val dimmed = v.myTurn && !playable
            // Новые карты руки летят из колоды, каждая со своей задержкой.
            val fresh = "h:$id" in newIds
            // New hand cards fly from the deck with a delay of (i % 6) * 70, so cards 0 to 5 get 0
            // to 350 and card 6 starts again at 0.
            Flying(
                s, "h:$id", fresh,
                d.deck - Offset(handW / 2f, handW * 0.7f), Offset(x - handW / 2f, y - handW * 0.7f),
                handW, (i - (handCount - 1) / 2f) * 4.2f, reduced, 260, (i % 6) * 70,
            ) { m ->
                val tap = if (playable) {
                    // The first tap on a playable card selects it. Tapping an already raised card
                    // sends every selected card under the current phase; a defence covers open pairs
                    // as the «Покрыть» slots do, else transfers as the «перевод» slot does, else drops the pick.
                    Modifier.tapClickable(onClickLabel = if (raised) "Сыграть" else "Выбрать") {
                        if (raised) {
                            val cards = selected.joinToString("+")
                            val move = if (phase == "defend") durakBoardBeat(v, selected)
                                ?: (if (selected.all { v.canTransfer(it) }) "transfer:$cards" else null)
                                else (if (phase == "lead") "attack" else phase) + ":" + cards
                            // When no move fits, the pick is only cleared and nothing is sent.
                            if (move != null) durakBoardPlay(onAct, selectedState, move) else selected = emptyList()
                        } else {
                            // Picking adds to the end of the list, and that order decides how
                            // durakBoardBeat assigns pairs.
                            selected = selected + id
                        }
                    }
                } else {
                    Modifier
                }
                Box(
                    m.then(tap).semantics {
                        // The description says whether the card is picked.
                        contentDescription = TableCards.cardText(id) + if (raised) ", выбрана" else ""
                        role = Role.Button
                    }
                ) {
                    // The glow box is drawn before the card so it sits behind it, scaled a little
                    // larger to show as a rim.
                    if (raised) {
                        val glow = Color(0xFFF2C14E)
                        Box(
                            Modifier.matchParentSize()
                                .graphicsLayer { scaleX = 1.08f; scaleY = 1.06f }
                                .shadow(s.d(16f), RoundedCornerShape(s.d(10f)), ambientColor = glow, spotColor = glow)
                                .border(s.d(2.5f), glow, RoundedCornerShape(s.d(10f)))
                        )
                    }
                    // The hand uses the deck art of the player's own seat.
                    TableCard(CardFace.Play(id, b.deckOf(it)), s.d(handW), dim = dimmed, lifted = raised)
                }
            }
        }
    }
}

/** Plays [move] and clears the cards picked for it. */
private fun durakBoardPlay(onAct: (String) -> Unit, selected: MutableState<List<String>>, move: String) {
    // The hand and every slot read this same state, so clearing it lowers all picked cards and
    // removes the slots with the move.
    selected.value = emptyList()
    onAct(move)
}

/** The beat of [cards], each over its own open pair; null when one covers none. */
private fun durakBoardBeat(v: TableView, cards: List<String>): String? {
    // Greedy match: each card in order takes its first target pair not yet taken, as add is true
    // only for a new index.
    val used = HashSet<Int>()
    // If a card has no free target, the return inside the lambda leaves the whole function with
    // null: picks X and Y that both beat only pair 0 give X pair 0 and then null.
    return "beat:" + cards.map { c -> "${v.pairs[v.beatTargets(c).firstOrNull(used::add) ?: return null].a}/$c" }.joinToString("+")
}

/** Where a card of [seat] flies from: the own hand, the seat's face, else the deck. */
private fun durakBoardFromOf(d: LayoutD, me: Int?, mine: Offset, spots: Map<Int, SpotD>, seat: Int?): Offset =
    if (seat != null && seat == me) mine else seat?.let { spots[it]?.face } ?: d.deck

/**
 * Picks the deck art for a table card from the seat that played it, so a card keeps the look of
 * its player's deck.
 */
internal fun deckOfCard(v: TableView, card: String, svc: BoardD, attack: Boolean): DeckArt {
    // scan from newest: the most recent Cards/Beat entry by a seat that played this card owns it
    var owner: Int? = null
    // The scan runs from the newest entry, so the latest play of the card decides the owner.
    for (e in v.table.log.asReversed()) {
        // Entries with a negative seat are skipped by the checks below as well.
        val seat = e.s ?: continue   // entries without a seat are skipped
        // Durak.read parses the action; entries that parse to any other action leave the owner
        // unset.
        when (val a = e.a?.let { Durak.read(it) }) {
            is Durak.Action.Cards -> if (seat >= 0 && card in a.cards) { owner = seat; break }
            is Durak.Action.Beat -> if (seat >= 0 && a.pairs.any { it.second == card }) { owner = seat; break }
            else -> {}
        }
    }
    // With no owner found, an attack card takes the attacker's deck and a defence card the
    // defender's, and seat 0 when that is null.
    return svc.deckOf(owner ?: (if (attack) v.attacker ?: 0 else v.defender ?: 0))
}

/** Mood + expression overrides that mirror how the seat is doing — the deck
 *  wears a story, not just a number. */
internal fun durakMood(v: TableView, i: Int): Pair<AssistantAvatars.Mood, String?> {
    // The checks run in order and the first match wins: losers of a finished game are sad,
    // everyone else in it is happy.
    if (v.over && v.result?.losers?.contains(i) == true) return AssistantAvatars.Mood.Neutral to "sad"
    if (v.over) return AssistantAvatars.Mood.Happy to null
    // A seat that has left play shows happy.
    if (i in v.outSeats) return AssistantAvatars.Mood.Happy to null
    // A seat defending on its own turn is thinking.
    if (v.turn == i && v.phase == "defend") return AssistantAvatars.Mood.Thinking to null
    // Nine or more cards in hand shows surprise.
    if (v.cardsOf(i) >= 9) return AssistantAvatars.Mood.Neutral to "surprised"
    return AssistantAvatars.Mood.Neutral to null
}

@Composable
internal fun BoxScope.DroppedSeat(s: Stage, face: Offset, size: Float) {
    // Dark disc 6 larger than the seat, laid over the face.
    val ring = 6f + size
    Box(
        Modifier.around(s, face.x, face.y, ring, ring)
            .clip(CircleShape)
            .background(Color(0xFF101014).copy(alpha = 0.62f)),
    )
    // A 120-wide box centred on the face, with its left edge kept at 4 or more, centres the pill
    // below the seat.
    Box(
        modifier = Modifier.at(s, max(4f, face.x - 60f), face.y + size / 2f + 40f).width(s.d(120f)),
        contentAlignment = Alignment.Center,
    ) {
        StatusPill(
            s,
            "не играет",
            Icons.Outlined.PersonOff,
            tint = Color.White.copy(alpha = 0.8f),
        )
    }
}

/**
 * Seat of a player who is offline: a dark disc with an offline badge and an
 * "offline" pill below it. When [onTap] is given, the seat can be tapped to
 * choose what to do with it.
 */
@Composable
private fun AwaySeat(
    scope: BoxScope,
    stage: Stage,
    face: Offset,
    size: Float,
    onTap: (() -> Unit)? = null,
    name: String = "",
) {
    // Translucent dark disc slightly larger than the seat.
    val ring = size + 6f
    // Both the tap and the description are attached only when onTap is given.
    val tap = if (onTap != null) {
        Modifier.clickable(onClickLabel = "Что делать с местом", onClick = onTap)
            .semantics { contentDescription = "$name не в сети" }
    } else Modifier
    // AwaySeat is not a BoxScope extension, so each modifier enters the given scope to be placed.
    Box(modifier = with(scope) {
        Modifier.around(stage, face.x, face.y, ring, ring)
            .clip(CircleShape)
            .background(Color(0xFF101014).copy(alpha = 0.62f))
            .then(tap)
    })
    // Offline badge near the seat's top-right edge.
    val medal = size / 2f
    Box(
        modifier = with(scope) {
            // The 29-size badge is a dark ring 2.5 thick around a lighter inner disc.
            Modifier.around(stage, face.x + medal - 4f, face.y - medal + 6f, 29f, 29f)
                .clip(CircleShape)
                .background(Color(0xFF17161B))
                .padding(stage.d(2.5f))
                .clip(CircleShape)
                .background(Color(0xFF6E6D7C))
        },
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Outlined.CloudOff, null, Modifier.size(stage.d(15f)), tint = Color.White)
    }
    // Placed like the pill in DroppedSeat: 40 below the seat's lower edge and 120 wide, with its
    // left edge kept at 4 or more.
    Box(modifier = with(scope) { Modifier.at(stage, maxOf(4f, face.x - 60f), face.y + medal + 40f).width(stage.d(120f)) }, contentAlignment = Alignment.Center) {
        StatusPill(stage, "не в сети", Icons.Outlined.CloudOff, tint = Color.White.copy(alpha = 0.80f))
    }
}
