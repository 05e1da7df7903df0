/*
 * Draws game artwork in Compose: a small rounded icon and a larger banner, each filled with a
 * gradient from the game's top colour to its bottom colour. Content is chosen per game, so chess
 * and draughts show pieces and other games show one card in the icon.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.games.tables.CardFace
import com.zenmerex.app.ui.games.tables.DeckArt
import com.zenmerex.app.ui.games.tables.TableCard

// ── Spiel-Symbole ───────────────────────────────────────────────────────────

/** Quadratisches Spielsymbol mit Verlauf in den Farben des Spiels. */
@Composable
fun GameSquare(game: PlayGame, size: Dp) {
  // Clipping before the background keeps the gradient inside the rounded corners. The corner
  // radius scales with size, so a 40 dp square gets 12 dp corners.
  Box(
    Modifier
      .size(size)
      .clip(RoundedCornerShape(size * 0.3f))
      .background(Brush.linearGradient(listOf(Color(game.top), Color(game.bottom)))),
    contentAlignment = Alignment.Center,
  ) {
    // Sizes are fractions of the square. At 40 dp, chess gets a 28 dp piece and draughts about a
    // 24.8 dp piece.
    when (game) {
      PlayGame.Chess -> GamePiece('N', true, size * 0.7f)
      PlayGame.Draughts -> GamePiece('M', true, size * 0.62f)
      // Kartenspiele zeigen eine einzelne Karte.
      else -> TableCard(if (game == PlayGame.TwentyOne) CardFace.Main(20) else CardFace.Play("AS", DeckArt.Classic),
                        size * 0.42f)
    }
  }
}

/**
 * Grafik eines Spiels: Verlauf + Spielfiguren.
 */
@Composable
fun BoardGameArt(game: PlayGame, modifier: Modifier = Modifier, piece: Dp = 46.dp, under: Dp = 0.dp) {
  // The caller's modifier sets the size. The test tag contains the game's name, so each game's art
  // can be found in tests.
  Box(
    modifier
      .background(Brush.linearGradient(listOf(Color(game.top), Color(game.bottom))))
      .testTag("board-art-${game.name}"),
    contentAlignment = Alignment.Center,
  ) {
    // Negative spacing overlaps neighbouring pieces by 12% of piece, about 5.5 dp at the default
    // 46 dp. Bottom alignment keeps pieces of different heights on one base line.
    Row(modifier = Modifier.padding(bottom = under), horizontalArrangement = Arrangement.spacedBy(piece * -0.12f),
        verticalAlignment = Alignment.Bottom) {
      when (game) {
        // Dame: Mann, Dame, Mann – die Dame etwas größer in der Mitte.
        PlayGame.Draughts -> {
          // The side pieces are 0.8 of piece, so 36.8 dp at the default size.
          GamePiece('M', false, piece * 0.8f)
          GamePiece('D', true, piece)
          GamePiece('M', true, piece * 0.8f)
        }
        // Alle anderen Spiele: kleine Figur 'N' vor dem König.
        else -> {
          GamePiece('N', false, piece * 0.8f)
          GamePiece('K', true, piece)
        }
      }
    }
  }
}
