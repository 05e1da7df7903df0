package com.zenmerex.app.ui.games

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.tapClickable
import com.zenmerex.app.ui.games.tables.CardFace
import com.zenmerex.app.ui.games.tables.DeckArt
import com.zenmerex.app.ui.games.tables.TableCard

/**
 * A game tile: a radial gradient lit from the top-right, two pieces or cards set into the
 * bottom-right corner, and the name top-left.
 */
@Composable
fun GameTile(
    game: PlayGame,
    count: Int,
    modifier: Modifier,
    line: String? = null,
    onClick: () -> Unit,
) {
    // Three gradient stops per game: light, mid, dark.
    val (c1, c2, c3) = when (game) {
        PlayGame.Chess -> Triple(Color(0xFF6A50C0), Color(0xFF3A2A78), Color(0xFF1E1640)) // violet → indigo
        PlayGame.Draughts -> Triple(Color(0xFFF0A04B), Color(0xFFC0602E), Color(0xFF6E2E1A)) // amber → rust
        PlayGame.TwentyOne -> Triple(Color(0xFF3FC56A), Color(0xFF1C8A47), Color(0xFF0A4A26)) // green
        PlayGame.Durak -> Triple(Color(0xFFE2566C), Color(0xFFA8283F), Color(0xFF5A1020)) // rose → crimson
    }
    val tileShape = RoundedCornerShape(26.dp)
    // Clipping comes before drawBehind, so the gradient's corners are cut to the rounded shape.
    Box(
        modifier = modifier
            .height(126.dp)
            .clip(tileShape)
            .drawBehind {
                // Light high in the top-right, falling off toward the bottom-left; squashed
                // vertically so it reaches the bottom edge.
                val cx = size.width * 0.85f
                val cy = size.height * 0.15f
                val radiusX = size.width * 1.3f
                // One radius is enough because the vertical radius comes from the scale below, not
                // from the brush.
                val radius = radiusX
                // Squash factor maps the horizontal radius (1.3 × width) onto 1.2 × height, e.g.
                // width 300, height 126 gives 151.2 / 390 ≈ 0.39.
                val squash = (size.height * 1.2f) / radiusX
                // Pivoting at the gradient centre keeps that centre fixed while only the vertical
                // spread shrinks.
                withTransform({ scale(scaleX = 1f, scaleY = squash, pivot = Offset(cx, cy)) }) {
                    // The rect is pre-stretched by 1 / squash around cy so that after scaling it
                    // spans exactly 0 to height, with the top at cy − (cy / squash) × squash = 0.
                    drawRect(
                        brush = Brush.radialGradient(
                            colorStops = arrayOf(
                                0f to c1,
                                (if (game == PlayGame.Chess) 0.5f else 0.55f) to c2,
                                1f to c3,
                            ),
                            center = Offset(cx, cy),
                            radius = radius,
                        ),
                        topLeft = Offset(0f, cy - cy / squash),
                        size = androidx.compose.ui.geometry.Size(size.width, size.height / squash),
                    )
                }
            }
            .tapClickable(onClick = onClick)
            // One label per tile for accessibility.
            .semantics { contentDescription = game.title },
        contentAlignment = Alignment.TopStart,
    ) {
        // Pieces and cards sit in the bottom-right corner.
        val deepBright = Modifier.align(Alignment.BottomEnd)
        when (game) {
            // Chess: a large king and a smaller knight beside it.
            PlayGame.Chess -> {
                GamePiece('K', true, 80.dp, deepBright.offset(2.dp, 9.dp))
                // A negative x moves the knight left of the king, which is drawn flush to the
                // corner.
                GamePiece('N', false, 58.dp, deepBright.offset((-58).dp, 6.dp))
            }
            // Draughts: two pieces, one raised above the other.
            PlayGame.Draughts -> {
                // A negative y raises this piece above the larger one drawn after it.
                GamePiece('M', false, 50.dp, deepBright.offset((-2).dp, (-28).dp))
                GamePiece('D', true, 62.dp, deepBright.offset((-30).dp, 4.dp))
            }
            // 21: a fan of two cards.
            PlayGame.TwentyOne -> Box(
                modifier = deepBright.size(96.dp, 72.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The cards tilt −8° and +8° to form a fan, and the second card overlaps the
                // first.
                TableCard(CardFace.Main(7), 40.dp, Modifier.offset(14.dp, 16.dp).graphicsLayer { rotationZ = -8f })
                TableCard(CardFace.Side("+3", DeckArt.Night), 40.dp, Modifier.offset(44.dp, 12.dp).graphicsLayer { rotationZ = 8f })
            }
            // Durak: a fan of two cards from the classic deck.
            PlayGame.Durak -> Box(
                modifier = deepBright.size(96.dp, 72.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                TableCard(CardFace.Play("AS", DeckArt.Classic), 42.dp, Modifier.offset(10.dp, 12.dp).graphicsLayer { rotationZ = -10f })
                TableCard(CardFace.Play("KH", DeckArt.Classic), 42.dp, Modifier.offset(40.dp, 10.dp).graphicsLayer { rotationZ = 8f })
            }
        }
        // Name at the top-left; the count (see [games]) or a short line sits right under it.
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 13.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AppText(game.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.2).sp)
            // An explicit line wins; otherwise "скоро" for a game that isn't ready, the game count,
            // or "новое" with the player range for a game that has a table.
            val subtitle = line ?: when {
                !game.ready -> "скоро"
                count > 0 -> games(count)
                // 21 seats 2–4 players and every other game with a table seats 2–6.
                game.table != null -> "новое · " + if (game == PlayGame.TwentyOne) "2–4" else "2–6"
                else -> null
            }
            // With no line, not ready, no count and no table, the tile shows only the name.
            if (subtitle != null) {
                AppText(
                    subtitle,
                    modifier = Modifier.padding(top = 1.dp),
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 12.5.sp,
                )
            }
        }
    }
}
