/*
 * Lays out list entry i as one row of note cards, where each card gets an equal weighted share of
 * the width. Tapping a card runs an action that shares the open-id and viewing states.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.plans.PlanItem
import java.time.LocalDate

/** The cards of a shelf row; a lone card gets a spacer beside it so it
 *  keeps its share of the width. */
private class ItemsRowContent(
    private val items: List<List<PlanItem>>,
    private val today: LocalDate,
    private val chosen: String,
    private val openId: MutableState<String?>,
    private val viewing: MutableState<Boolean>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val group = items[i]
        // IntrinsicSize.Max makes the row as tall as its tallest card, so fillMaxHeight makes
        // every card in the row that tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp)
                .height(IntrinsicSize.Max),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            group.forEach { note ->
                NoteCard(
                    note = note,
                    today = today,
                    chosen = note.id == chosen,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    onOpen = remember(openId, note) {
                        // The action is remembered with openId and note as keys, so it is rebuilt
                        // only when one of them changes; viewing is not a key.
                        OpenNoteAction(note, viewing, openId)
                    },
                )
            }
            // The spacer has the same weight as a card, so a lone card takes half the width rather
            // than all of it.
            if (group.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
