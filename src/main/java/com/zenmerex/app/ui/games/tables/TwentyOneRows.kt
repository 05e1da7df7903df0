/*
 * Supplies the row data, per-slot keys, sign marks and intro block for a table view of the
 * TwentyOne game. The row and key helpers both branch on whether a finished `TwentyOne.SetEnd` is
 * given: when it is, the row comes from that set's stored rows and the key comes from the count of
 * finished sets. `TwentyOneBoardIntro` sizes all its text and spacing through `Stage`.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.games.tables.TwentyOne
import com.zenmerex.app.ui.common.AppText

// Row of the finished set if there is one, else the live row of the table.
internal fun rowOf(end: TwentyOne.SetEnd?, view: TableView, i: Int): List<TwentyOne.RowCard> {
    // `getOrNull` lets an index past the end of the finished set's rows fall back to the live
    // `view.row(i)` instead of throwing.
    return end?.rows?.getOrNull(i) ?: view.row(i)
}

/**
 * A finished set keys slots by `sets.size` rather than the row index. For example, with 3 sets,
 * column 1 and slot 0, the key is `p:3:1:0`; a live row 2 gives `r:2:1:0`.
 */
internal fun keyOf(end: TwentyOne.SetEnd?, state: TwentyOne.State, rowIndex: Int, colIndex: Int, slot: Int): String =
    (if (end != null) "p:${state.sets.size}" else "r:$rowIndex") + ":" + colIndex + ":" + slot

/** Вступительный блок «НАЧАЛО ПАРТИИ» с описанием руки игрока. */
@Composable
private fun TwentyOneBoardIntro(stage: Stage) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // Sizes go through `stage.sp` and `stage.d` so the block scales with the stage.
        AppText("НАЧАЛО ПАРТИИ", color = Color(0xFFF2C14E), fontSize = stage.sp(13f), fontWeight = FontWeight.Bold,
            letterSpacing = stage.sp(1.6f))
        AppText(
            "Ваша рука на всю партию",
            modifier = Modifier.padding(top = stage.d(4f)),
            color = Color.White, fontSize = stage.sp(17f), fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        AppText(
            "4 карты из вашего набора · по одной за ход",
            color = Color.White.copy(alpha = 0.6f),
            fontSize = stage.sp(13.5f),
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = stage.d(6f)),
        )
    }
}

internal fun signOf(c: TwentyOne.RowCard): Char? =
    when {
        // Only a side starting with '±' gets a mark: a negative `v` gives '-', and zero or a
        // positive `v` gives '+'. A null side gives null.
        c.side?.get(0) == '±' -> if (c.v < 0) '-' else '+'
        else -> null
    }
