package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.accounts.ConnectedAccounts

/** A pending question whether to switch the agent [agentId] from one connected account to another. */
data class AccountSwitchAsk(
    val agentId: String,
    val from: ConnectedAccounts.Choice,
    val to: ConnectedAccounts.Choice,
    /** Whether to carry on with the interrupted work once the switch is confirmed. */
    val continueAfter: Boolean,
)
