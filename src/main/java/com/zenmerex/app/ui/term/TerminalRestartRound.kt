package com.zenmerex.app.ui.term

import androidx.compose.runtime.MutableIntState

import com.zenmerex.app.core.term.MachineTerminal

/**
 * Restart round for [TerminalPage]: restarts the terminal, then bumps the round counter.
 */
internal class TerminalRestartRound(
    private val term: MachineTerminal,
    private val round: MutableIntState,
) {
    /**
     * The counter goes up only after restart returns; if it throws, round keeps its value.
     */
    suspend fun run() { term.restart(); round.intValue += 1 }
}
