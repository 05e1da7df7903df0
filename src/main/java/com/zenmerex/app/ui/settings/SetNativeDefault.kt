/*
 * Sets the agent's default to the Native choice instead of a connected account.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.accounts.AccountsStore
import com.zenmerex.app.core.accounts.ConnectedAccounts

internal suspend fun setNativeDefault(store: AccountsStore, agentId: String) { store.setDefault(agentId, ConnectedAccounts.Choice.Native) }
