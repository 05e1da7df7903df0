package com.zenmerex.app.core.games

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import java.util.UUID

/**
 * The play of one game: begin a game, change it, and tell the computer of the game when it
 * has a turn to play.
 */
object GamePlay {
    /** RPC that asks the computer's machine to play its turn of a game. */
    const val TURN_RPC = "zenmerex.games.turn"

    const val LINKS_RPC = "zenmerex.games.links"

    const val GUEST_RPC = "zenmerex.games.guest"

    /** Begins a game with `assistant` in place of the absent partner, and tells the computer of it. */
    suspend fun begin(
        client: HappierClient,
        kind: GameKind,
        assistant: GamePlayer,
        side: Side,
        /** The chat where the game was started, if any. */
        chat: String? = null,
    ): String {
        val human = GamePlayer.human(client.me.value?.firstName)
        val id = UUID.randomUUID().toString().lowercase()
        val game =
            GameItem.new(
                id,
                kind,
                if (side == Side.White) human else assistant,
                if (side == Side.White) assistant else human,
                System.currentTimeMillis(),
                chat,
            )
        client.games.create(game)

        // begun = true makes the turn due even when the human moves first.
        client.games.inBackground { tellAssistant(client, id, begun = true) }
        return id
    }

    /**
     * Changes a game and, when the change is done, tells the computer of the game in the
     * background.
     */
    suspend fun change(
        client: HappierClient,
        id: String,
        move: (GameItem) -> GameChange,
    ): GameChange =
        client.games.change(id, move).also {
            // Only a Done change tells the computer.
            if (it is GameChange.Done) client.games.inBackground { tellAssistant(client, id) }
        }

    /**
     * Asks the computer of the game to play its turn, when the game was just begun, is over,
     * or is playable and stands on the computer's side (or has a draw offer from the other side).
     */
    suspend fun tellAssistant(client: HappierClient, id: String, begun: Boolean = false) {
        val game = client.games.game(id) ?: return
        val side = game.assistantSide ?: return
        val replay = game.replay()
        val draw = game.drawOffer
        // A begun or finished game is always due; otherwise the replay must have no end, the game
        // must be playable, and it must be the assistant's turn or the other side must offer a
        // draw.
        val turnDue =
            begun ||
                game.over ||
                (replay.end == null &&
                    game.unplayable(replay) == null &&
                    (replay.last.turn == side || (draw != null && draw.side != side)))
        if (!turnDue) return

        // A throw from send counts as false; either way nothing more is done, so no achievements
        // are counted and the machine is not called.
        val resumed = runCatching { client.games.send(id) }.getOrDefault(false)
        if (!resumed) return
        if (game.over) {
            runCatching { client.countAchievements() }
                .onFailure { AppLog.w("Games", "the achievements of $id were not counted", it) }
        }

        val reading = game.player(side).assistant
        // the machine is the part of the assistant before the first '/'
        val machine = reading?.substringBefore('/') ?: return
        // An assistant starting with '/' gives a blank machine, so no call is made.
        if (machine.isBlank()) return
        try {
            client.machineRpc(machine, TURN_RPC, jsonOf("gameId" to id), 15_000L)
        } catch (e: Throwable) {
            AppLog.w("Games", "the computer of the game $id was not told; it looks itself in a few minutes", e)
        }
    }
}
