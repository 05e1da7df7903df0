package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.geometry.Offset

/**
 * What goes where on deberets.
 */
class LayoutD(
    val others: List<SpotD>,
    val deck: Offset,
    val deckW: Float,
    val bito: Offset,
    val bitoW: Float,
    val pairs: Offset,
    val pairW: Float,
    val pairGap: Float,
    val handY: Float,
    val handW: Float,
    val spread: Float,
    val logo: Boolean,
)

internal val PAIR_TURNS: List<Pair<Float, Float>> = listOf(
    -4f to 9f, 3f to -7f,
    -2f to 8f,
    5f to -6f,
    -3f to 7f,
    2f to -8f
)

/** Board layout for [n] attack pairs. */
fun layoutD(n: Int): LayoutD {
    val deckC = Offset(206f, 382f); val deckW = 62f; val deckH = 124f
    val trumpC = Offset(100f, 180f); val trumpW = 50f
    val discC = Offset(314f, 180f); val discW = 48f
    // Zero and negative n also take this single-spot layout.
    if (n <= 2) {
        // a single spot at the top
        val spots = listOf(SpotD(Offset(206f, 22f), 58f, Offset(206f, 100f), 24f, 0f, Offset(252f, 4f)))
        return LayoutD(spots, trumpC, trumpW, discC, discW, deckC, deckW, deckH, 684f,
            handW = 74f, spread = 42f, logo = true)
    }
    if (n <= 4) {
        // two side spots, plus the top one when n == 4
        val spots = mutableListOf<SpotD>()
        spots += SpotD(Offset(46f, 332f), 58f, Offset(84f, 324f), 22f, 90f, Offset(12f, 248f))
        if (n == 4) spots += SpotD(Offset(206f, 22f), 58f, Offset(206f, 100f), 22f, 0f, Offset(252f, 4f))
        // Right-side spots turn the defense card −90° and pass true for bubbleRight; left ones use 90°.
        spots += SpotD(Offset(366f, 332f), 58f, Offset(328f, 324f), 22f, -90f, Offset(400f, 248f), true)
        return LayoutD(spots, Offset(100f, 166f), 48f, Offset(314f, 166f), 46f, Offset(206f, 384f), 56f, 112f, 682f,
            handW = 74f, spread = 40f, logo = true)
    }
    // 5+: four side spots, plus the top one unless n == 5
    val spots = mutableListOf<SpotD>()
    spots += SpotD(Offset(46f, 412f), 52f, Offset(86f, 406f), 20f, 90f, Offset(88f, 468f))
    spots += SpotD(Offset(54f, 174f), 52f, Offset(94f, 168f), 20f, 90f, Offset(12f, 96f))
    // Spots never exceed five whatever n is. n = 5 gives four, and n ≥ 6 gives five.
    if (n != 5) spots += SpotD(Offset(206f, 22f), 52f, Offset(206f, 98f), 20f, 0f, Offset(252f, 4f))
    spots += SpotD(Offset(358f, 174f), 52f, Offset(318f, 168f), 20f, -90f, Offset(400f, 96f), true)
    spots += SpotD(Offset(366f, 412f), 52f, Offset(326f, 406f), 20f, -90f, Offset(400f, 468f), true)
    return LayoutD(spots, Offset(150f, 246f), 40f, Offset(270f, 246f), 38f, Offset(206f, 382f), 54f, 104f, 684f,
        handW = 72f, spread = 40f, logo = false)
}

/**
 * [k] places around [c]: k≤2 in one row; k = 3 as two on top and one below;
 * otherwise three on top and the rest in a row below.
 */
fun pairPlaces(k: Int, c: Offset, w: Float, gap: Float): List<Offset> {
    val defH = w * 1.4f
    /**
     * For w = 20, defH = 28 and rowGap ≈ 33, so the rows sit about 16.5 above and below c.y.
     */
    val rowGap = defH * 1.18f
    /**
     * k = 0 gives an empty list; for k = 2 the places sit at c.x ± gap/2.
     */
    if (k <= 2) return List(k) { i -> Offset(c.x + (i - (k - 1) / 2f) * gap, c.y) }
    if (k == 3) return listOf(
        Offset(c.x - gap * 0.55f, c.y - rowGap / 2f),
        Offset(c.x + gap * 0.55f, c.y - rowGap / 2f),
        Offset(c.x, c.y + rowGap / 2f)
    )
    val top = List(3) { i -> Offset(c.x + (i - 1) * gap, c.y - rowGap / 2f) }
    /**
     * The lower row is centred on c.x: for k = 5 its two places sit at c.x − gap/2 and c.x +
     * gap/2, and for k = 4 its one place sits at c.x.
     */
    val bot = List(k - 3) { i -> Offset(c.x + (i - (k - 4) / 2f) * gap, c.y + rowGap / 2f) }
    return top + bot
}
