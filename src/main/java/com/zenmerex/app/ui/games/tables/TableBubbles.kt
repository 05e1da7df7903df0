/*
 * Draws the bubbles that sit beside seats at the table: one shared rounded container and two
 * variants built on it. One variant is a white reply bubble that can be tapped, and the other a
 * dark chip naming a seat's state. Every size is multiplied by k before it becomes dp or sp, so
 * all bubbles grow and shrink together with the stage.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.tapClickable

/** A seat's bubble on the table, [k] the stage's scale; its corner toward the seat is sharp. */
@Composable
fun TableBubble(color: Color, modifier: Modifier, k: Float, alignRight: Boolean, content: @Composable ColumnScope.() -> Unit) {
    // This is the radius for the three rounded corners. For example, k = 1.5 gives 21.dp, while
    // the sharp corner is 4 * 1.5 = 6.dp.
    val r = (14 * k).dp
    // RoundedCornerShape takes topStart, topEnd, bottomEnd, bottomStart. The small corner is
    // therefore top-end for right-aligned bubbles and top-start otherwise.
    val shape = if (alignRight) RoundedCornerShape(r, (4 * k).dp, r, r) else RoundedCornerShape((4 * k).dp, r, r, r)
    Column(modifier.clip(shape).background(color).padding(horizontal = (12 * k).dp, vertical = (8 * k).dp), content = content)
}

/** A seat's line on a light bubble; [onOpen] shows it whole. */
@Composable
fun ReplyBubble(text: String, modifier: Modifier, k: Float, alignRight: Boolean, onOpen: (() -> Unit)?) =
    TableBubble(Color.White, modifier.then(if (onOpen != null) Modifier.tapClickable(onClickLabel = "Показать целиком", onClick = onOpen) else Modifier), k, alignRight) {
        // The text stops at three lines with an ellipsis. When onOpen is null the bubble gets no
        // click handler, so clipped text cannot be opened.
        AppText(text, color = Color(0xFF1B1B1F), fontSize = (14.5f * k).sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
    }

/** How a seat stands ([SeatState]) as a dark chip. */
@Composable
fun SeatStateChip(st: SeatState, modifier: Modifier, k: Float, alignRight: Boolean) =
    TableBubble(Color(0xFF2E2D35), modifier, k, alignRight) {
        // This when is used as an expression with no else branch, so it must cover every
        // SeatState. A new state needs a word here before the code compiles.
        val word = when (st) {
            SeatState.Thinking -> "думает"
            SeatState.Long -> "думает долго"
            SeatState.NoMove -> "нет хода"
            SeatState.Away -> "не в сети"
        }
        AppText(word, color = Color(0xFFF1F0F5), fontSize = (13f * k).sp, maxLines = 1)
    }
