package com.zenmerex.app.ui.games

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.games.GameSettings
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.games.tables.assistantSeat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

/** Step back one screen; with only one screen left, [onExit] runs instead. */
internal fun SnapshotStateList<GamesPlace>.back(onExit: (() -> Unit)?, last: MutableState<NewGameAsk?>, pending: MutableState<NewGameAsk?>) {
    // Read before the pop, because the check below needs the screen being left.
    val leaving = lastOrNull()
    // The stack never goes below one screen here; a null onExit leaves it untouched.
    if (size <= 1) onExit?.invoke() else removeAt(lastIndex)
    // Leaving the side or look screen hands the request they held back to the pending slot.
    if ((leaving is GamesPlace.SideSet || leaving is GamesPlace.Look) && last.value != null) {
        pending.value = last.value
        last.value = null
    }
}

/** Open [place], moving the current request from [last] into [pending]. */
private fun SnapshotStateList<GamesPlace>.leaveFor(last: MutableState<NewGameAsk?>, pending: MutableState<NewGameAsk?>, place: GamesPlace) {
    // Any request already in pending is overwritten.
    pending.value = last.value
    last.value = null
    add(place)
}

/** Return to the games home screen. */
internal fun SnapshotStateList<GamesPlace>.home() {
    // Drops the whole back stack, so back from home calls onExit.
    clear()
    add(GamesPlace.Home)
}

/**
 * Start a game and open it. A `null` id from [make] or a failure is reported through [error];
 * cancellation is ignored.
 */
private fun CoroutineScope.begin(
    clear: SnapshotStateList<GamesPlace>,
    error: MutableState<Pair<String, String>?>,
    make: suspend () -> String?,
) {
    launch {
        runCatching { make() }
            .onSuccess { id ->
                if (id != null) {
                    clear.add(GamesPlace.Game(id))
                } else {
                    error.value = "Партия не началась" to
                        "Не получилось начать партию — проверьте связь и попробуйте ещё раз"
                }
            }
            .onFailure {
                // Cancellation is not a failure, so no error is shown for it.
                if (it !is CancellationException) {
                    // NoComputer brings its own message; a null message gives an empty body.
                    error.value = if (it is TablePlay.NoComputer) {
                        "Нужен компьютер" to (it.message ?: "")
                    } else {
                        "Партия не началась" to ErrorText.of(
                            it,
                            "Не получилось начать партию — проверьте связь и попробуйте ещё раз",
                        )
                    }
                }
            }
    }
}

/**
 * Start the game the player asked for. A request with no table kind is kept in [last] instead.
 * The player's newest hosted table of this kind is reused, and on a new table the picked
 * assistant gets the first open seat.
 */
internal fun CoroutineScope.ask(
    last: MutableState<NewGameAsk?>,
    client: HappierClient,
    clear: SnapshotStateList<GamesPlace>,
    error: MutableState<Pair<String, String>?>,
    ask: NewGameAsk,
) {
    // A table kind in the request overrides the game's board table.
    val table = ask.table ?: PlayGame.of(ask.kind).boardTable
    // With no table kind nothing is launched; the request waits in last.
    if (table == null) {
        last.value = ask
        return
    }
    begin(clear, error) {
        val account = client.accountSettings.value
        val settings = GameSettings.of(account)
        val me = client.me.value?.id
        // The newest non-ghost table of this kind that the player hosts.
        val mine = client.allTables.value.values
            .filter { it.kind == table && !it.ghost && it.seats.any { s -> s.host && s.person == me } }
            .maxByOrNull { it.createdAt }
        // The table being repeated, when the request asks to play again.
        val prior = ask.again?.let { TablePlay.tableNow(client, it) }
        val brains = Assistants.list(client.sessions.value.values, account)
        // Finds the assistant by its avatar key and builds its seat with its session id.
        fun brainAt(name: String): Pair<JsonObject, String>? =
            brains.firstOrNull { Assistants.avatarKey(it.session) == name }
                ?.let { brain -> assistantSeat(client, brain)?.let { it to brain.session.id } }
        // The draft's timer, else the account's default.
        val clock = ask.draft?.timer ?: settings.tableTimer
        // mine lets an existing hosted table be reused; prior is set only for a replay.
        val id = TablePlay.lobbyFor(client, table, clock, mine, prior, ::brainAt)
        // On a new table, give the first open uninvited seat to the picked assistant.
        if (id != null && prior == null && ask.assistant != null) {
            // indexOfFirst gives -1 when no seat is free, which becomes null, so nobody is seated.
            val asked = TablePlay.tableNow(client, id)?.seats
                ?.indexOfFirst { it.pending && it.invited == null }?.takeIf { it >= 0 }
            // If the assistant is no longer listed, its seat stays open.
            val brain = brainAt(ask.assistant)
            if (asked != null && brain != null) TablePlay.seatAssistant(client, id, asked, brain.first, brain.second)
        }
        // A null id here is reported by begin as a game that did not start.
        id
    }
}
