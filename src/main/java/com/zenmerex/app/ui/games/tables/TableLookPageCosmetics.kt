/*
 * Builds the table-appearance screen: a large preview on top, three tab labels, and a row of
 * selectable tiles for the open tab. Equipped cosmetics come from the client-backed cosmetics
 * state, while the draughts picture set comes from the local setting for `who`. Every tile routes
 * its click through one local `choose`, which hands the cosmetic, scope, client and shared busy
 * flag to `chooseLookCosmetic`.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.grants.Cosmetic
import com.zenmerex.app.core.grants.CosmeticCatalog
import com.zenmerex.app.core.grants.CosmeticKind
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.GroupHeading
import com.zenmerex.app.ui.common.PictureTile
import com.zenmerex.app.ui.games.BoardLook
import com.zenmerex.app.ui.games.BoardPictures
import com.zenmerex.app.ui.games.FramedBoard
import kotlinx.coroutines.CoroutineScope

@Composable
fun TableLookPage(client: HappierClient, scope: CoroutineScope, who: Long) {
    // The table style and deck below are recomputed from this state on each recomposition, so the
    // preview follows whatever it currently reports as equipped.
    val state = com.zenmerex.app.core.sync.Cosmetics.remember(client)
    val equipped = com.zenmerex.app.core.sync.Cosmetics.equipped(state)
    val pictureSet = com.zenmerex.app.ui.games.Picture.localSetOn(who)
    val style = TableStyle.of(equipped[CosmeticKind.Table])
    val deck = equipped[CosmeticKind.Deck]
    val look = BoardLook.of(pictureSet)

    // Tab index matching the label order below: 0 is draughts, 1 is tables, and any other value
    // falls to decks. It uses plain remember, so it resets to 0 when the page leaves composition.
    var page by remember { mutableStateOf(0) }
    // Kept as the MutableState holder rather than a delegate, so the same object can be passed
    // into chooseLookCosmetic and shared by every tile.
    val busy = remember { mutableStateOf(false) }

    // Local wrapper, so tile click handlers supply only the cosmetic while the scope, client and
    // busy holder stay the page's own.
    fun choose(cosmetic: Cosmetic) = chooseLookCosmetic(cosmetic, scope, client, busy)

    Column {
        LookRoom(
            style,
            style.dark,
            style.felt,
            Modifier.fillMaxWidth().height(190.dp),
            26.dp,
        ) {
            // Первая вкладка показывает доску с выбранными шашками, остальные — колоду.
            if (page == 0) {
                FramedBoard(
                    BoardPictures.draughtsMove,
                    true,
                    Modifier.size(150.dp),
                    5.dp,
                    true,
                    description = "Доска «${look.title}» с вашими шашками «${
                        CosmeticCatalog.of("draughts:$pictureSet")?.short ?: "Классика"}»",
                )
            } else {
                LookCards(DeckArt.of(deck.id))
            }
        }

        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // forEachIndexed gives each label its position, so clicking "Столы" sets page to 1.
            listOf("Шашки", "Столы", "Колоды").forEachIndexed { index, label ->
                BasicText(label, Modifier.clickable { page = index })
            }
        }

        when (page) {
            // Only the draughts row passes scroll = true; the other two rows use LookRow's
            // default.
            0 -> LookRow(scroll = true) { tile ->
                for (set in CosmeticCatalog.of(CosmeticKind.Draughts)) {
                    PictureTile(onClick = { choose(set) }, modifier = tile()) {
                        SetPair(set.id, set.kind == CosmeticKind.Draughts)
                    }
                }
            }
            1 -> LookRow { tile ->
                for (table in CosmeticCatalog.of(CosmeticKind.Table)) {
                    PictureTile(onClick = { choose(table) }, modifier = tile()) {
                        val tableStyle = TableStyle.of(table)
                        // Each table tile reuses LookRoom as a miniature with that table's own
                        // colours, 12.dp instead of the preview's 26.dp, and empty content.
                        LookRoom(tableStyle, tableStyle.dark, tableStyle.felt, Modifier.fillMaxWidth(), 12.dp) {}
                    }
                }
            }
            else -> LookRow { tile ->
                for (cards in CosmeticCatalog.of(CosmeticKind.Deck)) {
                    PictureTile(onClick = { choose(cards) }, modifier = tile()) {
                        // Deck tiles draw the same card art the preview uses for the equipped
                        // deck, keyed by the cosmetic id.
                        LookCards(DeckArt.of(cards.id))
                    }
                }
            }
        }
    }
}
