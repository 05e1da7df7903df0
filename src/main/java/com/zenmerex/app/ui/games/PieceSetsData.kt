package com.zenmerex.app.ui.games

/**
 * The authored piece sets' path rows for [PieceArt], keyed by set, colour and piece letter. The
 * art itself is not shipped: no set has rows, so [PieceArt.has] is false and every board falls back
 * to the flat pieces of [GamePieces].
 */
internal object PieceSetsData {
    val all: Map<Triple<String, Boolean, Char>, String> = emptyMap()
}
