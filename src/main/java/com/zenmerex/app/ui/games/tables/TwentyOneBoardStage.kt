package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.platform.reduceMotion
import com.zenmerex.app.ui.common.AppText

private val TILTS = floatArrayOf(-1.6f, 1.2f, -0.6f, 1.8f, -1.1f, 0.8f, -1.4f, 1.0f, -0.4f)

// ── stage ──────────────────────────────────────────────────────────────────

@Composable fun BoxScope.TwentyOneBoard(b: Board21, s: Stage, onPlay: (String, Char?) -> Unit) {
  val v = b.v
  val s21 = v.s21 ?: return
  val me = v.me
  val n = v.n

  val layout = remember(b.style, n) { layout21(b.style, n) }
  val reduceMotion = reduceMotion()

  val others = v.others
  val sets = s21.sets
  val plate = b.plate
  val after = plate != null || v.over   // set result shown or game over

  // keys of cards already seen on this table; keys not in here fly in
  val baseSeen = remember(v.table.id) { HashSet<String>() }
  // Keyed by the table id, so moving to another table starts a fresh seen set and seeds it again.
  val seeded = remember(v.table.id) { mutableStateOf(false) }
  // hand keys count the equal cards before them, so two identical cards stay distinct
  val myHand = v.myHand
  // With hand [5, 5, 3] the keys are "h:5#0", "h:5#1" and "h:3#0".
  val handKeys = myHand.mapIndexed { i, c -> "h:$c#${myHand.take(i).count { it == c }}" }
  val allKeys = buildList {
    for (p in 0 until n) { val row = rowOf(plate, v, p); for (i in row.indices) add(keyOf(plate, s21, sets.size, p, i)) }
    addAll(handKeys)
  }
  // the first render only records the keys, so nothing flies in on entering the table
  if (!seeded.value) { baseSeen.addAll(allKeys); seeded.value = true }
  // Keys absent from baseSeen, which are the ones that fly in; this is empty on the seeding
  // render.
  val settled = allKeys.filter { it !in baseSeen }.toSet()
  // Runs only after the composition is applied, so each new key is absent from baseSeen for just
  // that one composition.
  SideEffect { baseSeen.addAll(allKeys) }

  TableShell(s, b.style, b.dark, b.felt, if (layout.logo) v.kind.title else null)

  // ── deck + set chip ──
  if (!v.atStart || v.over) {
    // стопка по центру — общей рубашки стола
    repeat(3) { i -> TableCard(CardFace.Back(b.common), s.d(layout.deckW),
      Modifier.around(s, layout.deck.x - i * 1.2f, layout.deck.y - i * 1.6f, layout.deckW, layout.deckW * 1.4f)
        .graphicsLayer { rotationZ = -8f }) }
    if (layout.deckChip) {
      // While the result plate is up, the chip shows the count of finished sets.
      val cur = if (plate != null) sets.size else v.setNo
      FeltChip(s, "сет ${cur}", Modifier.at(s, layout.deck.x - 30f, layout.deck.y + layout.deckW * 0.72f + 6f))
    }
  }

  // ── spots: me + опоненты ──
  val spotByPlayer = buildMap<Int, Spot21> {
    if (me != null) this[me] = layout.me                       // lobby-гость (me==null) сидит за столом, руку не держит
    // Opponents beyond the layout's spots get no spot and no seat.
    others.forEachIndexed { i, p -> layout.others.getOrNull(i)?.let { this[p] = it } }
  }
  // my cards fly in from the hand
  val handFrom = Offset(206f, layout.handY)
  for ((p, spot) in spotByPlayer) {
    val row = rowOf(plate, v, p)
    val dim = after || (v.bust(p) && plate == null)
    // the next free slot of my row is a drop target while I may play
    val canDrop = me != null && p == me && plate == null && v.myTurn && !v.playedThisTurn && myHand.isNotEmpty()
    // A row has nine slots, indices 0 through 8.
    for (k in row.size until 9) {
      // Skips the open drop slot so the dashed target is drawn there instead of an empty slot.
      if (!(canDrop && k == row.size)) {
        val at = spot.cardAt(k)
        EmptySlot(s, at.x, at.y, spot.rw)
      }
    }
    // A full row of nine offers no drop target.
    if (canDrop && row.size < 9) {
      val at = spot.cardAt(row.size)
      Box(Modifier.at(s, at.x, at.y).size(s.d(spot.rw), s.d(spot.rw * 1.4f))
        .dashed(Color(0xFFF2C14E), s.d(spot.rw * 0.1f), s.d(2f), Color(0xFFF2C14E).copy(alpha = 0.16f)))
    }
    row.forEachIndexed { i, card ->
      val at = spot.cardAt(i)
      val key = keyOf(plate, s21, sets.size, p, i)
      // main cards come from the deck, side cards from the seat (or from my hand)
      val from = when {
        card.main != null -> Offset(layout.deck.x - spot.rw / 2f, layout.deck.y - spot.rw * 0.7f)
        me == null || p != me -> {
          val o = spot.fan ?: spot.face
          Offset(o.x - spot.rw / 2f, o.y - spot.rw * 0.7f)
        }
        else -> Offset(handFrom.x - spot.rw / 2f, handFrom.y - spot.rw * 0.7f)
      }
      // There are nine tilts for nine slots, so each slot always gets the same tilt.
      val tilt = TILTS[i % TILTS.size]
      val face = if (card.main != null) CardFace.Main(card.main!!)
        else CardFace.Side(card.side!!, b.deckOf(p), signOf(card))
      // highlight the main card just drawn by the player whose turn it is
      val lastDrawn = plate == null && v.turn == p && i == row.lastIndex && card.main != null
      Flying(s, key, key in settled, from, at, spot.rw, tilt, reduceMotion, if (card.main != null) 320 else 300) { m ->
        Box(m) {
          if (lastDrawn) {
            Box(Modifier.matchParentSize().graphicsLayer { scaleX = 1.08f; scaleY = 1.06f }
              .shadow(s.d(10f), RoundedCornerShape(s.d(spot.rw * 0.12f)), ambientColor = Color.White, spotColor = Color.White)
              .border(s.d(2f), Color.White.copy(alpha = 0.85f), RoundedCornerShape(s.d(spot.rw * 0.12f))))
          }
          TableCard(face, s.d(spot.rw), Modifier, dim)
        }
      }
    }
    // While the set result is shown, totals come from the plate rather than the live view.
    val total = plate?.totals?.getOrNull(p) ?: v.total(p)
    val sum = if (plate != null) {
      // For example, 22 is Red, 20 is Gold and 18 is Stood.
      if (total > 20) TableView.Sum.Red else if (total == 20) TableView.Sum.Gold else TableView.Sum.Stood
    } else v.sumOf(p)
    val label = if (plate != null) (if (total > 20) "перебор" else null) else v.sumLabel(p)
    // Sets-to-win is passed only with more than two players; otherwise it is 0.
    Total21(s, spot.tot, spot.totSize, total, sum, label, me != null && p == me, true, v.score(p),
      if (v.n > 2) v.setsToWin else 0)
  }
  others.forEachIndexed { i, p -> layout.others.getOrNull(i)?.let { Seat21(b, s, p, it) } }

  // ── own deck + draft plate ──
  if (v.atStart && !v.over && me != null) {
    // own deck next to me + how many cards are still left to draft: "набор · N"
    val left = if (myHand.isEmpty()) 10 else (v.table.ownDeck(me)?.size ?: 10) - myHand.size
    repeat(4) { i ->
      TableCard(CardFace.Back(b.deckOf(me)), s.d(44f),
        Modifier.around(s, 92f - i * 1.2f, 330f - i * 1.6f, 44f, 61.6f)
          .graphicsLayer { rotationZ = -6f })
    }
    FeltChip(s, "набор · $left", Modifier.at(s, 62f, 370f))
    MiddlePlate(s, 212f, 300f) { AppText(v.status(null).first, color = Color.White) }
  }

  // ── my hand ──
  if (me != null) Hand21(b, s, layout, myHand, handKeys, settled, reduceMotion, onPlay)
}
