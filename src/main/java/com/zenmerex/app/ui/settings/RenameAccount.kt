/*
 * Renames an account by passing the new name straight to the store.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.accounts.AccountsStore
import com.zenmerex.app.core.accounts.ConnectedAccount

internal suspend fun renameAccount(store: AccountsStore, account: ConnectedAccount, name: String) { store.rename(account, name) }
