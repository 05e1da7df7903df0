/*
 * Turns watch-only on or off for one account by forwarding the flag to the store.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.accounts.AccountsStore
import com.zenmerex.app.core.accounts.ConnectedAccount

internal suspend fun setWatchOnly(store: AccountsStore, account: ConnectedAccount, on: Boolean) { store.setWatchOnly(account, on) }
