/*
 * Shows the page where a player edits their own side-card set. Account settings come from the
 * client's state flow and are re-read whenever that flow emits. A remembered selection is seeded
 * from the saved side deck, or the default one, in SIDE_KINDS order. Deck art comes from the
 * player's deck cosmetic, and the picker itself is the SideSetPage overload that receives the
 * selection, scope and client.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.games.tables.TableCards
import com.zenmerex.app.core.grants.Cosmetic
import com.zenmerex.app.core.grants.CosmeticCatalog
import com.zenmerex.app.core.grants.CosmeticKind
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.SettingsPageColumn
import com.zenmerex.app.ui.common.UnderBars

// All side cards in display order: "+1".."+6", "-1".."-6", "±1".."±6".
val SIDE_KINDS = listOf('+', '-', '±').flatMap { sign -> (1..6).map { "$sign$it" } }

/**
 * Orders by position in SIDE_KINDS. For example, "+3" sits at index 2 and "-2" at index 7, so
 * ["-2","+3"] becomes ["+3","-2"]. A card missing from SIDE_KINDS gets index -1 and sorts first,
 * and equal cards keep their relative order.
 */
fun sortedSet(cards: List<String>) = cards.sortedBy { SIDE_KINDS.indexOf(it) }

// The player's chosen deck cosmetic, or the classic deck when none (or a non-deck) is set.
fun myDeckOf(prefs: GameSettings): Cosmetic =
    CosmeticCatalog.of(prefs.look?.cards)?.takeIf { it.kind == CosmeticKind.Deck }
        ?: CosmeticCatalog.CLASSIC_DECK

@Composable
fun SideSetPage(client: HappierClient, onBack: () -> Unit) {
    val state by client.accountSettings.collectAsState()
    val settings = GameSettings.of(state)
    // Without remember keys, the selection is seeded only once. Later emissions of account
    // settings do not overwrite edits made while this page stays composed.
    val selected = remember {
        mutableStateOf(sortedSet(settings.sideDeck ?: TableCards.DEFAULT_SIDE_DECK))
    }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Falls back to the classic deck, so art lookup always has a deck id.
    val deck = myDeckOf(settings)
    val art = DeckArt.of(deck.id)

    UnderBars(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding(),
        head = {
            PageBar("Свой набор", onBack, centered = true)
        },
    ) {
        SettingsPageColumn(maxWidth = 640.dp) {
            // The text tells the player that only six cards from the set are drawn per game, so a
            // card is just less likely rather than repeated.
            Text("Из этих карт только шесть выпадут в колоду на игру. Редкая в наборе — и выпадет " +
                "реже, а не «попадёт в колоду пятнадцать раз». Так число карт не разрастается, " +
                "и колоду можно собрать за минуту на поле боя.",
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(12.dp))
            // Passing the same MutableState lets the inner page's edits show through here.
            SideSetPage(deck, selected, art, scope, client, onBack)
            Spacer(Modifier.height(12.dp))
            Spacer(Modifier.height(12.dp))
            Spacer(Modifier.width(10.dp))
            Spacer(Modifier.height(30.dp))
        }
    }
}
