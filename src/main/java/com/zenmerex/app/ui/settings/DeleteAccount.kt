/*
 * Removes an account from the store, then dismisses.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.accounts.AccountsStore
import com.zenmerex.app.core.accounts.ConnectedAccount

/**
 * onDismiss runs only after delete returns without throwing.
 */
internal suspend fun deleteAccount(store: AccountsStore, account: ConnectedAccount, onDismiss: () -> Unit) { store.delete(account); onDismiss() }
