/*
 * Draws the player's hand at a twenty-one table as a fanned row of cards, lets the player pick one
 * when a play is allowed, and offers one chip per way that card can count; tapping a chip reports
 * the card and its sign through onPlay. Cards whose keys are in fresh fly in from the deck and
 * flip face up one after another unless still is set. The keys list runs parallel to hand and
 * identifies each card for selection and animation. While the player is over, cards outside the
 * saving set are dimmed and a hint asks for a minus card.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.South
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.zenmerex.app.core.games.tables.TwentyOne
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.tapClickable
import kotlinx.coroutines.delay
import kotlin.math.abs

// ═══════════════════════════════════════════════════════════════════════════
//  PLAYER CONTROLS
// ═══════════════════════════════════════════════════════════════════════════

/** Your hand: tap a card, pick how the side counts, drop it on the table. */
@Composable
internal fun BoxScope.Hand21(
  board: Board21, stage: Stage, layout: Layout21, hand: List<String>,
  keys: List<String>, fresh: Set<String>, still: Boolean, onPlay: (String, Char?) -> Unit,
) {
  val view = board.v
  // With no seat for this player, nothing is drawn at all.
  val me = view.me ?: return
  var selected by remember(view.table.id) { mutableStateOf<String?>(null) }
  // A play is allowed only on the player's own turn, before a card has been played this turn,
  // while their row holds fewer than nine cards and no plate is showing.
  val canPlay = view.myTurn && !view.playedThisTurn && view.row(me).size < 9 &&
    board.plate == null
  // A selected card leaves the hand the moment it is played — the highlight and
  // its plus-or-minus options leave with it.
  LaunchedEffect(canPlay, hand.size) { if (!canPlay || selected !in keys) selected = null }

  val saving = view.saving().toSet()
  val canPullBack = view.myOver

  // Dealt cards slide in from the deck one by one.
  hand.forEachIndexed { i, id ->
    val center = (i - (hand.size - 1) / 2f)
    // The fan is centred at x 206 with a 78 step, so four cards sit at 89, 167, 245 and 323.
    val cardCx = 206f + center * 78f
    // The squared offset bends the fan into an arc: with four cards the outer two drop 4.5 and the
    // inner two drop 0.5.
    val cardCy = layout.handY + center * center * 2f
    val isSelected = keys[i] == selected
    // While over, only cards in saving stay active; the rest are dimmed and cannot be tapped.
    val grey = canPullBack && id !in saving
    val key = keys[i]
    val isNew = key in fresh
    // Only a new card that is not drawn still starts face down at 0; every other card starts fully
    // flipped. Keying by key keeps the progress across recompositions.
    val flip = remember(key) { Animatable(if (isNew && !still) 0f else 1f) }
    LaunchedEffect(key) {
      if (flip.value < 1f) {
        // The flips are staggered by position, so the third card (i = 2) waits 420 ms before it
        // turns.
        delay (i * 120L + 180L)
        flip.animateTo(1f, tween(260))
      }
    }
    // The card flies from the deck point to its top-left corner, which is half the 66 width left
    // of its centre, and a selected card rises by a further 22.
    Flying(
      stage, key, isNew, Offset(59f, 284f),
      Offset(cardCx - 33f, cardCy - 46.2f - if (isSelected) 22f else 0f),
      66f, center * 3f, still, 300, i * 120,
    ) { m ->
      Box(
        m
          .graphicsLayer {
            // Width follows |1 - 2v|: full at 0, edge-on at 0.5, full again at 1; at v = 0.25 it
            // is half width. The 0.02 floor keeps the card from vanishing.
            scaleX = if (flip.value < 1f) kotlin.math.abs(1f - flip.value * 2f).coerceAtLeast(0.02f) else 1f
          }
          .then(
            if (!canPlay || grey) Modifier
            else Modifier.tapClickable(
              onClickLabel = if (isSelected) "Опустить" else "Выбрать",
              onClick = { selected = if (isSelected) null else key },
            ),
          )
          .semantics {
            contentDescription = "Своя карта " + sideWords(id)
            role = Role.Button
          },
      ) {
        if (isSelected) Box(
          // The selection ring around the card.
          Modifier
            .matchParentSize()
            .graphicsLayer { scaleX = 1.09f; scaleY = 1.065f }
            .shadow(
              stage.d(16f), RoundedCornerShape(stage.d(10f)),
              ambientColor = Color(0xFFF2C14E), spotColor = Color(0xFFF2C14E),
            )
            .border(stage.d(2.5f), Color(0xFFF2C14E), RoundedCornerShape(stage.d(10f))),
        )
        // The face switches at 0.5, where the card is edge-on, so the swap is never seen.
        TableCard(
          if (flip.value < 0.5f) CardFace.Back(board.deckOf(me)) else CardFace.Side(id, board.deckOf(me)),
          width = stage.d(66f),
          dim = grey, lifted = isSelected,
        )
      }
    }
  }

  // One chip per way the chosen card can count, each showing the total it leaves you on.
  selected?.takeIf { canPlay }?.let { sel ->
    val at = keys.indexOf(sel)
    // If the selected key is gone, indexOf gives -1, getOrNull returns null and no chips are
    // drawn.
    val id = hand.getOrNull(at) ?: return@let
    val cardCx = 206f + (at - (hand.size - 1) / 2f) * 78f
    val total = view.total(me)
    // A card starting with ± offers both signs; any other card gets a single chip with a null
    // pick.
    val choices = if (id[0] == '±') listOf('+', '-') else listOf(null)
    val width = if (choices.size == 2) 236f else 116f
    // The chip row is centred under the card and kept inside the table; a card at 89 with two
    // chips (width 236) would start at -29, which is clamped to 8.
    val left = (cardCx - width / 2f).coerceIn(8f, 404f - width)
    Row(
      Modifier.at(stage, left, layout.chipsY).width(stage.d(width)),
      horizontalArrangement = Arrangement.spacedBy(stage.d(8f), Alignment.CenterHorizontally),
      verticalAlignment = Alignment.Top,
    ) {
      choices.forEach { pick ->
        val value = TwentyOne.sideValue(id, pick) ?: 0
        // Each chip shows the total the player would reach with the card played, counting 0 when
        // sideValue has no value.
        val withCard = total + value
        val tint = (if (value >= 0) SideInk.Plus else SideInk.Minus).second
        PlayChip(stage, (if (value >= 0) "+" else "−") + abs(value), withCard, tint) {
          onPlay(id, pick)
          // Selection is cleared right away so the chips vanish, even before the LaunchedEffect
          // above reacts to the hand shrinking.
          selected = null
        }
      }
    }
  }

  // When over with nothing selected, hint that a minus card should be played.
  if (canPullBack && saving.isNotEmpty() && selected == null) {
    // The hint sits at a fixed x of 116, a little above the chip line.
    Row(
      Modifier.at(stage, 116f, layout.chipsY - 4f)
        .shadow(stage.d(6f), RoundedCornerShape(stage.d(15f)))
        .clip(RoundedCornerShape(stage.d(15f)))
        .background(Color.White)
        .padding(horizontal = stage.d(12f), vertical = stage.d(5f)),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Icon(Icons.Rounded.South, null, Modifier.size(stage.d(17f)), Color(0xFFB81B33))
      AppText("сыграйте минус", Modifier.padding(start = stage.d(6f)), color = Color(0xFFB81B33), fontSize = stage.sp(13.5f), fontWeight = FontWeight.Bold)
    }
  }
}
