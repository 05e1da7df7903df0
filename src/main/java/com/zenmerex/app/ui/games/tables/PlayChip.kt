/*
 * Draws a rounded white chip offering one play: the word in bold ink, then a grey arrow and the
 * value that play leads to. One shape drives the shadow, clip and border, so all three follow the
 * same corners, and every size is taken from stage. Tapping calls onClick, and screen readers hear
 * a button that names both the word and the value.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.tapClickable

/**
 * A found combo offered as a choice: the chip shows [word] and [after], the value that
 * playing it leads to.
 */
@Composable
internal fun PlayChip(
    stage: Stage,
    word: String,
    after: Int,
    ink: Color,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(stage.d(20f))
    // Modifier order matters: the shadow comes before the clip so it is not cut off at the
    // corners, and padding comes last so the tap and semantics area covers the whole chip, inset
    // included.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .shadow(stage.d(10f), shape)
            .clip(shape)
            .background(Color.White)
            .border(stage.d(2f), Color.White.copy(alpha = 0.6f), shape)
            .tapClickable(onClick = onClick, onClickLabel = "Сыграть")
            .semantics {
                // For word "ABC" with after 12, the description carries both ABC and 12, so the
                // value is announced without relying on the arrow glyph.
                contentDescription = "Сыграть $word, будет $after"
                role = Role.Button
            }
            .padding(horizontal = stage.d(14f), vertical = stage.d(8f)),
    ) {
        // Both texts stay on one unwrapped line, so a longer word widens the chip instead of
        // adding a line.
        AppText(
            text = word,
            color = ink,
            fontSize = stage.sp(18f),
            fontWeight = FontWeight.ExtraBold,
            softWrap = false,
            maxLines = 1,
        )
        // The leading spaces give the gap before the arrow, as the Row has no spacer.
        AppText(
            text = "  → $after",
            color = Color(0xFF55546A),
            fontSize = stage.sp(15f),
            fontWeight = FontWeight.SemiBold,
            softWrap = false,
            maxLines = 1,
        )
    }
}
