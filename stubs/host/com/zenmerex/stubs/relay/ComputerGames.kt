// Stand-in for the user's computer playing an assistant's turn of a chess or draughts game (part of the relay
// stand-in: a server that commands other machines is not rebuilt). On `zenmerex.games.turn` it opens the game from
// the account's KV with the machine key, lets the app's own rules (GameItem.replay/play) give the legal moves,
// plays the first one for the assistant's side, saying it (its notation, as the assistant's line with the move), and
// writes the game back, as the computer's engine would. At a card table (`tableId`) it plays its assistants' turns
// the same way, through the relay's tables.
package com.zenmerex.stubs.relay

import com.zenmerex.app.core.crypto.AccountScoped
import com.zenmerex.app.core.games.GameChange
import com.zenmerex.app.core.games.GameItem
import com.zenmerex.app.core.games.GameItemKind
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal object ComputerGames {
    /** Plays the assistant's move of the game `gameId` when it is its turn; the answer names what was played. */
    fun turn(relay: Relay, c: Computer, p: JsonElement): JsonObject {
        val id = p.text("gameId") ?: return obj("ok" to true, "tableId" to p.text("tableId"),
            "played" to p.text("tableId")?.let { relay.tables.playAssistants(it, c.machine.id) })
        val key = GameItemKind.prefix + id
        val played = synchronized(relay.store) {
            val (value, version) = c.account.kv[key] ?: return@synchronized null
            val game = GameItem.from(AccountScoped.open(value, c.keys.machineKey, AccountScoped.KIND_GAME_ITEM)) ?: return@synchronized null
            val side = game.assistantSide ?: return@synchronized null
            val replay = game.replay()
            if (replay.end != null || replay.last.turn != side) return@synchronized null
            val move = replay.moves.firstOrNull() ?: return@synchronized null
            val done = game.play(side, move.id, game.moves.size, System.currentTimeMillis(), "computer", move.text) as? GameChange.Done
                ?: return@synchronized null
            relay.store.kvMutate(c.account, listOf(obj("key" to key, "version" to version,
                "value" to AccountScoped.seal(done.game.toJson(), c.keys.machineKey, AccountScoped.KIND_GAME_ITEM))))
            move.id
        }
        if (played != null) relay.changed(c.account, null, obj("t" to "kv-changed", "keys" to listOf(key)))
        return obj("ok" to true, "gameId" to id, "played" to played)
    }
}
