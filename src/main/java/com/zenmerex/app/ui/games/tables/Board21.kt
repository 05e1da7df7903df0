package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.games.tables.TwentyOne

/**
 * Всё, что нужно для отрисовки стола двадцати одного по [TableView].
 */
class Board21(
    val v: TableView,
    val style: TableStyle,
    val dark: Boolean,
    /** Итог сета, если он показан. */
    val plate: TwentyOne.SetEnd?,
    val packOf: (Int) -> String,
    val deckOf: (Int) -> DeckArt,
    val timer: Float?,
    val now: Long,
    val replies: Boolean,
    val felt: Felt?,
    val common: DeckArt = DeckArt.Classic,
)
