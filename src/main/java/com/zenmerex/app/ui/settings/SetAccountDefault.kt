/*
 * Makes an account the default for an agent by storing that account's choice under agentId.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.accounts.AccountsStore
import com.zenmerex.app.core.accounts.ConnectedAccount

internal suspend fun setAccountDefault(store: AccountsStore, agentId: String, account: ConnectedAccount) { store.setDefault(agentId, account.choice) }
