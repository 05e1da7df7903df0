/*
 * Builds the new-table form entirely from the caller's draft and keeps no state of its own: each
 * chip hands a modified copy to onDraft, and the caller recomposes the form with it. Client
 * sessions and settings are read as state to list the assistants, and the draft's kind-specific
 * fields become an options map. That map drives the allowed seat range and is later passed
 * unchanged into TableStart. «Начать» turns the draft's places into seat entries, with the player
 * first.
 */
package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.tables.Durak
import com.zenmerex.app.core.games.tables.ServerTables
import com.zenmerex.app.core.games.tables.TableCards
import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TableRules
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.AppChip
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.GroupHeading
import com.zenmerex.app.ui.common.PillButton
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Setting up a card table: how many places, who takes each one besides the player (an assistant,
 * or a free place for a friend), the rules of the game and the time for a move. Every choice goes
 * back as a new [draft]; «Начать» hands the table over as a [TableStart].
 */
@Composable
fun NewTableBody(
    client: HappierClient,
    draft: TableDraft,
    onDraft: (TableDraft) -> Unit,
    onSideSet: () -> Unit,
    onLook: () -> Unit,
    onTable: (TableStart) -> Unit,
) {
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    // Recomputed only when sessions or settings change, and both are collected as state, so a new
    // session or setting refreshes the choices.
    val brains = remember(sessions, settings) { Assistants.list(sessions.values, settings) }
    // Only keys that matter for draft.kind go in: setsToWin for TwentyOne, mode, deck and throwIn
    // for Durak, and timer for any kind once one is set.
    val options = buildMap<String, JsonElement> {
        if (draft.kind == TableRules.Kind.TwentyOne) put("setsToWin", JsonPrimitive(draft.setsToWin))
        if (draft.kind == TableRules.Kind.Durak) {
            put("mode", JsonPrimitive(draft.mode)); put("deck", JsonPrimitive(draft.deck)); put("throwIn", JsonPrimitive(draft.throwIn))
        }
        draft.timer?.let { put("timer", JsonPrimitive(it)) }
    }
    // Each value is passed as an Int when its content parses as one, and as a string otherwise, so
    // deck 36 becomes 36 and mode "throw" stays "throw". The cast holds because only JsonPrimitive
    // values are put above. A null result falls back to exactly two places.
    val range = TableRules.seats(draft.kind, options.mapValues { (_, v) -> (v as JsonPrimitive).let { it.content.toIntOrNull() ?: it.content } }) ?: 2..2
    Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        GroupHeading("Мест за столом")
        // The player holds the first place, so assistants is trimmed to n - 1 entries: going from
        // 4 places to 2 keeps only the first. A larger count leaves the list short, and the
        // missing entries read as FRIEND.
        Choices(range.toList(), draft.seats, { "$it" }) { n -> onDraft(draft.copy(seats = n, assistants = draft.assistants.take(n - 1))) }
        for (place in 1 until draft.seats) {
            // The place number p reads assistants[p - 1], with FRIEND when that entry is missing.
            PlacePicks(place, brains, draft.assistants.getOrNull(place - 1) ?: TableDraft.FRIEND) { k ->
                val list = List(draft.seats - 1) { draft.assistants.getOrNull(it) ?: TableDraft.FRIEND }.toMutableList()
                // The list is rebuilt at its full length of seats - 1 before the write. Setting
                // place 3 when assistants holds one entry gives [first, FRIEND, k], not an index
                // error.
                list[place - 1] = k
                onDraft(draft.copy(assistants = list))
            }
        }
        when (draft.kind) {
            TableRules.Kind.TwentyOne -> {
                GroupHeading("Сетов до победы")
                Choices((1..5).toList(), draft.setsToWin, { "$it" }) { onDraft(draft.copy(setsToWin = it)) }
                PillButton("Свой набор карт", onSideSet, kind = ButtonKind.Secondary)
            }
            TableRules.Kind.Durak -> {
                GroupHeading("Игра")
                Choices(listOf("throw", "transfer"), draft.mode, { if (it == "throw") "Подкидной" else "Переводной" }) { onDraft(draft.copy(mode = it)) }
                GroupHeading("Колода")
                // A smaller deck lowers seats to Durak.seatsMax. Assistants are not trimmed here,
                // but every read is bounded by draft.seats, so the extra entries are ignored.
                Choices(TableCards.DECK_SIZES, draft.deck, { "$it карт" }) { d ->
                    onDraft(draft.copy(deck = d, seats = draft.seats.coerceAtMost(Durak.seatsMax(d))))
                }
                GroupHeading("Подкидывают")
                Choices(listOf("all", "neighbors"), draft.throwIn, { if (it == "all") "Все" else "Соседи" }) { onDraft(draft.copy(throwIn = it)) }
            }
            else -> {}
        }
        GroupHeading("Время на ход")
        // 0 stands for no timer: it is listed first, selected when timer is null and stored back
        // as null, so only positive values reach the options.
        Choices(listOf(0) + TableItem.TIMERS, draft.timer ?: 0, ::timerWords) { onDraft(draft.copy(timer = it.takeIf { t -> t > 0 })) }
        PillButton("Внешний вид стола", onLook, kind = ButtonKind.Secondary)
        PillButton("Начать", {
            // A place becomes an assistant seat only when its key matches an assistant's avatar
            // key. FRIEND, or a key whose assistant is no longer listed, gives a pending human
            // seat.
            val others = List(draft.seats - 1) { draft.assistants.getOrNull(it) ?: TableDraft.FRIEND }.map { key ->
                brains.firstOrNull { key != TableDraft.FRIEND && Assistants.avatarKey(it.session) == key }
                    ?.let { assistantSeat(client, it) } ?: ServerTables.seat("human", pending = true)
            }
            // The host seat comes first, so the list has draft.seats entries. The name is null
            // when client.me holds no value.
            val seats = listOf(ServerTables.seat("human", host = true, name = client.me.value?.firstName)) + others
            // waiting is true when any of the other seats carries a pending entry.
            onTable(TableStart(draft.kind, seats, options, null, null, waiting = others.any { it["pending"] != null }))
        })
    }
}

/** Who takes place [place]: a friend (the place stays free for one) or one of [brains], as a row of chips. */
@Composable
internal fun PlacePicks(place: Int, brains: List<Assistants.Assistant>, chosen: String, onPick: (String) -> Unit) {
    GroupHeading("Место ${place + 1}")
    // The friend option always comes first. Assistants without an avatar key get no chip.
    val keys = listOf(TableDraft.FRIEND) + brains.mapNotNull { Assistants.avatarKey(it.session) }
    // Labels are found with first, so if two assistants share a key, both chips show the first
    // one's name and are selected together.
    Choices(keys, chosen, { k -> if (k == TableDraft.FRIEND) "Друг" else brains.first { Assistants.avatarKey(it.session) == k }.name }, onPick)
}

/** One choice of several as a row of chips. */
@Composable
private fun <T> Choices(values: List<T>, selected: T, label: (T) -> String, onPick: (T) -> Unit) {
    // A chip is selected by equality with selected, so a value outside values, such as a seat
    // count outside the range, leaves no chip selected.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (v in values) AppChip(selected = v == selected, onClick = { onPick(v) }, label = { AppText(label(v)) })
    }
}
