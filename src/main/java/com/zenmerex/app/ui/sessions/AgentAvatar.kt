/*
 * Gives each agent kind a fill colour and draws its short label in white on it, as a circle or a
 * rounded tile, both through one private drawer. Kinds outside the fixed five take a colour from
 * floorMod of their id hash, which keeps the index in 0..4 even for a negative hash: a hash of −7
 * gives 3 (Blue), where −7 % 5 would give −2.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Hue

/** Цвет агента: пять известных видов — свои тона, прочие — по хешу id. */
fun agentColor(kind: AgentKind?): Color = when (kind) {
    null -> Hue.Grey.deep
    AgentKind.Claude -> Hue.Orange.deep
    AgentKind.Codex -> Hue.Leaf.deep
    AgentKind.Gemini -> Hue.Blue.deep
    AgentKind.Qwen -> Hue.Violet.deep
    AgentKind.OpenCode -> Hue.Amber.deep
    else -> listOf(Hue.Pink, Hue.Green, Hue.Red, Hue.Blue, Hue.Violet)[Math.floorMod(kind.id.hashCode(), 5)].deep
}

/** Круглый аватар агента с его монограммой; без вида — серый «?». */
@Composable
fun AgentAvatar(kind: AgentKind?, size: Dp = 28.dp, modifier: Modifier = Modifier) =
    AgentMark(kind, size, CircleShape, modifier)

/** Плитка агента со скруглёнными углами и его монограммой. */
@Composable
fun AgentTile(kind: AgentKind?, size: Dp = 40.dp, modifier: Modifier = Modifier) =
    AgentMark(kind, size, RoundedCornerShape(size / 3), modifier)

@Composable
private fun AgentMark(kind: AgentKind?, size: Dp, shape: Shape, modifier: Modifier) {
    // Clipping before the background makes the fill take the circle or rounded shape.
    Box(
        modifier.size(size).clip(shape).background(agentColor(kind)),
        contentAlignment = Alignment.Center,
    ) {
        // The label scales with the mark: 40% of the size, so 28 dp gives 11.2 sp and 40 dp gives
        // 16 sp.
        AppText(
            kind?.short ?: "?",
            color = Color.White,
            fontSize = (size.value * 0.4f).sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
