package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableView

/**
 * Всё, что нужно для отрисовки стола дурака по [TableView].
 */
class BoardD(
    val v: TableView,
    val style: TableStyle,
    val dark: Boolean,
    val packOf: (Int) -> String,
    val deckOf: (Int) -> DeckArt,
    val timer: Float?,
    val now: Long,
    val replies: Boolean,
    val phrases: Boolean,
    val felt: Felt?,
    val waiting: Boolean = false,
    val common: DeckArt = DeckArt.Classic,
    val onAway: ((Int) -> Unit)? = null,
)
