package com.zenmerex.app.ui.games

import com.zenmerex.app.core.games.GameSay
import com.zenmerex.app.ui.common.BarHint

/**
 * What a game screen's voice layer hands the board: the voice state, the
 * callbacks for toggling and tapping lines, and the bar's [hint].
 */
class GameVoice(/** The game's id, part of every line key. */
    val gameId: String,
    val available: Boolean,
    val on: Boolean,
    val speaking: String?,
    val toggle: () -> Unit,
    /** Called with the tapped line. */
    val tapLine: (VoiceLine) -> Unit,
    /** The hint shown in the bar, if any. */
    val hint: BarHint?,
    val clearHint: () -> Unit,
) {
    /** A tapped session line, handed on to [tapLine] as a [VoiceLine]. */
    val tap: (GameSay) -> Unit = { say ->
        tapLine(VoiceLine(keyOf(gameId, say), say.text))
    }

    /**
     * Matches by full key, so identical text from another side, ply or time is not marked as
     * speaking. Null is never speaking.
     */
    fun speaking(say: GameSay?) = say != null && speaking == keyOf(gameId, say)
    fun speaking(line: VoiceLine?) = line != null && speaking == line.key

    /**
     * Keys compared against speaking must come from here, or session lines never match.
     */
    companion object {
        /** The key of a session line: game id, side, ply and time. */
        fun keyOf(gameId: String, say: GameSay) = "game:$gameId:${say.side.key}:${say.ply}:${say.at}"
    }
}
