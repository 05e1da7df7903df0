/*
 * Draws two small preview vignettes: a fan of three cards in a given deck art, and two overlapping
 * pieces from a named piece set. Both are stateless and only position TableCard or GamePiece with
 * fixed offsets and tilts.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.games.GamePiece

// Small fan of three tilted cards previewing the given deck art.
@Composable
internal fun LookCards(art: DeckArt) {
    // Cards are placed by absolute offsets from the top-left corner, 30dp apart (18, 48, 78), and
    // each later card draws over the one before it.
    Box(Modifier.size(150.dp, 110.dp), contentAlignment = Alignment.TopStart) {
        // graphicsLayer rotation turns the drawing only, not the layout, so the -10, 2 and 12
        // degree tilts fan the cards without shifting their offsets.
        TableCard(CardFace.Play("TS", art), 54.dp, Modifier.offset(18.dp, 22.dp)
            .graphicsLayer { rotationZ = -10f })
        TableCard(CardFace.Play("KH", art), 54.dp, Modifier.offset(48.dp, 18.dp)
            .graphicsLayer { rotationZ = 2f })
        TableCard(CardFace.Play("7D", art), 54.dp, Modifier.offset(78.dp, 24.dp)
            .graphicsLayer { rotationZ = 12f })
    }
}

// Two overlapping sample pieces from a piece set, draughts or chess pieces.
@Composable
internal fun SetPair(set: String, draughts: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (draughts) {
            GamePiece('M', true, 46.dp, set = set)
            // The negative offset pulls this piece 14dp over the first one, but the Row still
            // sizes itself for both pieces side by side.
            GamePiece('D', false, 46.dp, Modifier.offset(x = (-14).dp), set = set)
        } else {
            GamePiece('K', true, 44.dp, set = set)
            GamePiece('N', false, 40.dp, Modifier.offset(x = (-12).dp), set = set)
        }
    }
}
