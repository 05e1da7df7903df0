package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.term.TerminalLaunch

/** A setup row for one agent tool: where it stands, and the launch to sign in.
 *  [tooOld] holds the text shown when the installed tool is too old. */
data class AgentSetupRow(
    val tool: AgentTools.Tool,
    val state: State,
    val signIn: TerminalLaunch?,
    val progress: AgentInstall.Progress? = null,
    val tooOld: String? = null,
) {
    /**
     * The text in tooOld goes with TooOld; every other state can leave it at its null default.
     */
    enum class State { Waiting, Checking, Missing, Installing, SignedOut, Expired, SignedIn, TooOld }
}
