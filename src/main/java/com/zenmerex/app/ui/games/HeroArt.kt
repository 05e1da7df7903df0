/*
 * Draws two pieces of game-screen UI: a round, translucent icon button and a decorative scene for
 * each game. HeroArt chooses pieces or cards based on the game enum. It pins each one to the
 * top-end corner of a fixed 240 by 260 dp box, then shifts it with offsets and tilts some with
 * rotation. Only the twenty-one scene reads settings, so it can match the player's deck art.
 */
package com.zenmerex.app.ui.games

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.ui.common.tapClickable
import com.zenmerex.app.ui.games.tables.CardFace
import com.zenmerex.app.ui.games.tables.DeckArt
import com.zenmerex.app.ui.games.tables.TableCard
import com.zenmerex.app.ui.games.tables.myDeckOf

@Composable
internal fun GlassCircle(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The semantics block gives the whole 44 dp circle a label and the Button role, so
    // accessibility services read it as one button.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(Color.White.copy(alpha = 0.18f))
            .tapClickable(onClickLabel = label, onClick = onClick)
            .semantics { contentDescription = label; role = Role.Button },
        contentAlignment = Alignment.Center,
    ) {
        // The description is null because the parent already carries the label, which stops it
        // being announced twice.
        Icon(imageVector = icon, contentDescription = null, tint = Color.White)
    }
}

// ---------- Hero artwork (per-game "scene", reusing the table pieces/cards) ----------

@Composable
internal fun HeroArt(game: PlayGame, settings: GameSettings, modifier: Modifier) {
    Box(modifier = modifier.size(240.dp, 260.dp), contentAlignment = Alignment.TopStart) {
        when (game) {
            PlayGame.Chess -> {
                // Offsets count from the right edge, so the king's +6 dp pushes it slightly past
                // that edge. The knight's -104 dp places it to the left and lower, at 78 dp down.
                GamePiece('K', white = true, size = 150.dp, modifier = Modifier.align(Alignment.TopEnd).offset(6.dp, 30.dp))
                GamePiece('N', white = false, size = 104.dp, modifier = Modifier.align(Alignment.TopEnd).offset((-104).dp, 78.dp))
            }
            PlayGame.Draughts -> {
                GamePiece('M', white = false, size = 90.dp, modifier = Modifier.align(Alignment.TopEnd).offset((-10).dp, 40.dp))
                GamePiece('D', white = true, size = 110.dp, modifier = Modifier.align(Alignment.TopEnd).offset((-80).dp, 100.dp))
            }
            PlayGame.TwentyOne -> {
                // The deck art comes from the player's chosen deck id, so the side card matches
                // their deck.
                val art = DeckArt.of(myDeckOf(settings).id)
                // Rotation in graphicsLayer only tilts the drawing and leaves layout bounds
                // unchanged.
                TableCard(CardFace.Main(7), 88.dp, Modifier.align(Alignment.TopEnd).offset((-62).dp, 70.dp).graphicsLayer { rotationZ = -12f })
                TableCard(CardFace.Side("+3", art), 92.dp, Modifier.align(Alignment.TopEnd).offset((-8).dp, 60.dp).graphicsLayer { rotationZ = 10f })
            }
            PlayGame.Durak -> {
                // The cards sit 36 dp apart. The outer two are tilted ±14 degrees and placed 10 dp
                // lower than the middle one, which makes a fan. Later cards draw over earlier
                // ones.
                TableCard(CardFace.Play("QD", DeckArt.Classic), 92.dp, Modifier.align(Alignment.TopEnd).offset((-108).dp, 64.dp).graphicsLayer { rotationZ = -14f })
                TableCard(CardFace.Play("KH", DeckArt.Classic), 92.dp, Modifier.align(Alignment.TopEnd).offset((-72).dp, 54.dp))
                TableCard(CardFace.Play("AS", DeckArt.Classic), 92.dp, Modifier.align(Alignment.TopEnd).offset((-36).dp, 64.dp).graphicsLayer { rotationZ = 14f })
            }
        }
    }
}
