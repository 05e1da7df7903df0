package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.grants.Cosmetic
import com.zenmerex.app.ui.games.BoardDress
import com.zenmerex.app.ui.games.BoardLook
import com.zenmerex.app.ui.games.BoardPictures
import com.zenmerex.app.ui.games.FramedBoard

/**
 * The look page's preview: the table in its style and cloth, with the board in the chosen dress on
 * the boards tab ([tab] 0) and the chosen deck's cards on the cards tab.
 */
@Composable
internal fun TableLookDressedScene(
    style: TableStyle,
    dark: Boolean,
    felt: Felt,
    look: BoardLook,
    draughts: String,
    deck: Cosmetic,
    tab: MutableState<Int>,
) {
    LookRoom(style, dark, felt, Modifier.fillMaxWidth().height(170.dp), round = 16.dp) {
        if (tab.value == 0) {
            FramedBoard(BoardPictures.draughtsMove, true, Modifier.size(120.dp), frame = 4.dp, shadow = true,
                dress = BoardDress(look, draughts, draughts))
        } else {
            LookCards(DeckArt.of(deck.id))
        }
    }
}
