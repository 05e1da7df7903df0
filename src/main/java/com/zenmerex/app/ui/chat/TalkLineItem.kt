package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.voice.Talk
import com.zenmerex.app.core.voice.TalkLine
import com.zenmerex.app.ui.common.AppText

/**
 * One line of the talk transcript: the user's own lines as a right-aligned bubble,
 * lines from another voice with their action, everything else as plain large text.
 */
class TalkLineItem(
    private val items: List<TalkLine>,
    private val talk: Talk,
) {
    /**
     * Renders items[index] for one lazy-list row; index must lie within items, or the lookup
     * throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val line = items[index]
        // mine is checked first, so a mine line is shown as a bubble even when other is set.
        if (line.mine) {
            // What the user said, right-aligned in a bubble.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                AppText(
                    line.text,
                    modifier = Modifier
                        .widthIn(max = 300.dp)
                        .background(
                            MaterialTheme.colorScheme.primaryContainer,
                            RoundedCornerShape(18.dp),
                        )
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        } else {
            // Read once into a local so the null check smart-casts it for the calls below.
            val other = line.other
            if (other != null) {
                // A line from another voice, together with its action.
                val text = line.text
                // Keyed on talk and other, so the action is rebuilt only when either changes, not
                // on every recomposition.
                val onAction = remember(talk, other) { otherVoiceAction(talk, other) }
                OtherVoiceLine(text, onAction)
            } else {
                // Everything else is shown as plain large text.
                AppText(
                    line.text,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 28.sp,
                )
            }
        }
    }
}
