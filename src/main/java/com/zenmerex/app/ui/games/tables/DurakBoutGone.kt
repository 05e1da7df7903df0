package com.zenmerex.app.ui.games.tables

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import com.zenmerex.app.core.games.tables.Durak
import com.zenmerex.app.core.games.tables.TableView
import kotlinx.coroutines.delay

@Composable internal fun BoxScope.BoutGone(
    st: Stage,
    view: TableView,
    g: LayoutD,
    seats: List<Offset>,
    avatars: Map<Int, SpotD>,
    past: Boolean,
    defaultTex: DeckArt,
    texOf: BoardD,
) {
    val dk = view.dk ?: return
    val boutKey = view.table.id
    // ── capture the finished bout ──────────────────────────────────────────
    val last = remember(boutKey) { mutableStateOf<Last?>(null) }
    // ── active swoop ─────────────────────────────────────────────────────────
    val gone = remember(boutKey) { mutableStateOf<Gone?>(null) }
    val beaten = view.beaten

    // Once the table of the previous bout is cleared, start its cards flying off,
    // once per bout.
    val l = last.value
    // Fires only when the kept pairs belong to the bout just before this one, had cards, and the
    // table is now empty.
    if (l != null && l.first == dk.bout - 1 && l.second.isNotEmpty() && dk.table.isEmpty()) {
        // Matching `at` against the current bout starts the swoop once per bout; `past` suppresses
        // it.
        if (gone.value?.at != dk.bout && !past) {
            val theirs = view.seat(l.defender).dropped != null
            // Cards go to the common pile when something was beaten and either the defender's seat
            // dropped or every pair was covered. Otherwise they go to the defender.
            val swoop = beaten > 0 && (theirs || l.second.all { it.d != null })
            val defender = if (swoop) null else l.defender
            val cardPos = if (swoop) g.bito else if (defender != null) {
                (if (defender == view.me) Offset(206f, g.handY) else avatars[defender]?.face) ?: g.bito
            } else g.bito
            val cards = l.second.flatMapIndexed { i, p ->
                buildList {
                    // Positions are matched to pairs by index, so `third` needs at least as many
                    // entries as `second`.
                    add(p.a to l.third[i])
                    val d = p.d
                    // The covering card sits offset from its pair. With pairW 100 the offset is
                    // (22, 26).
                    if (d != null) add(d to (l.third[i] + Offset(g.pairW * 0.22f, g.pairW * 0.26f)))
                }
            }
            val faces = l.second.flatMap { p ->
                buildList {
                    add(p.a to deckOfCard(view, p.a, texOf, true))
                    val d = p.d
                    if (d != null) add(d to deckOfCard(view, d, texOf, false))
                }
            }.toMap()
            // Taken cards show the taker's deck, beaten cards the common deck.
            val swoopTex = defender?.let { texOf.deckOf(it) } ?: defaultTex
            // Setting the state in SideEffect applies it after this composition, not during it.
            SideEffect { gone.value = Gone(cards, cardPos, swoop, dk.bout, faces, swoopTex) }
        }
    }
    // Keep the pairs of the current bout while they are on the table.
    SideEffect {
        // Nothing is written while the table is empty, so the pairs stay available for the check
        // above.
        if (dk.table.isNotEmpty()) last.value = Last(dk.bout, dk.table, seats, dk.defender)
    }

    val gv = gone.value ?: return
    val p = remember(gv) { Animatable(0f) }
    // One run per swoop; once the cards are off the table it clears `gone`, and the finished bout's pairs
    // (else the empty table would start the same swoop over and over until a card is laid).
    LaunchedEffect(gv) {
        // Beaten cards stay hidden for another 700 ms before `gone` clears, which keeps the chip
        // below on screen.
        p.animateTo(1f, tween(if (gv.beaten) 360 else 420, easing = FastOutSlowInEasing))
        if (gv.beaten) delay(700)
        if (last.value?.first == gv.at - 1) last.value = null
        gone.value = null
    }
    val density = LocalDensity.current
    val pairW = g.pairW
    for ((card, from) in gv.cards) {
        Box(
            Modifier
                .offset {
                    // Slide the card from its place on the table towards where the bout goes.
                    val to = gv.to - Offset(pairW / 2f, pairW * 0.7f)
                    val x = from.x + (to.x - from.x) * p.value
                    val y = from.y + (to.y - from.y) * p.value
                    with(density) { IntOffset(st.d(x).roundToPx(), st.d(y).roundToPx()) }
                }
                .size(st.d(pairW), st.d(1.4f * pairW))
                .graphicsLayer {
                    alpha = if (p.value < 1f) 1f else 0f
                    // The card shrinks from full size to 0.65 at the end.
                    val s = 1f - 0.35f * p.value
                    scaleX = s; scaleY = s
                },
        ) {
            // Cards turn face down part way through; beaten cards turn earlier.
            val flipAt = if (gv.beaten) 0.25f else 0.5f
            TableCard(
                if (p.value > flipAt) CardFace.Back(gv.back) else CardFace.Play(card, gv.faces[card] ?: defaultTex),
                st.d(pairW),
            )
        }
    }
    if (gv.beaten) {
        Box(Modifier.at(st, 166f, g.pairs.y - 18f).width(st.d(80f)),
            contentAlignment = Alignment.Center) { FeltChip(st, "Бито") }
    }
}
