package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.geometry.Offset
import com.zenmerex.app.core.games.tables.Durak

/**
 * أوراق الجولة المنتهية في طريقها إلى [to].
 */
class Gone(
    val cards: List<Pair<String, Offset>>,
    val to: Offset,
    val beaten: Boolean,
    val at: Int,
    /** لون كل ورقة من خريطة الورق. */
    val faces: Map<String, DeckArt>,
    val back: DeckArt,
)

/**
 * As a data class, Last compares and copies all four fields, including both lists.
 */
data class Last(val first: Int, val second: List<Durak.Pair>, val third: List<Offset>, val defender: Int)
