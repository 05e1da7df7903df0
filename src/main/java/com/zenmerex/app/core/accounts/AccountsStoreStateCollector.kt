/*
 * Writes each emitted state straight into the store's state flow, replacing the previous value.
 */
package com.zenmerex.app.core.accounts

import kotlinx.coroutines.flow.FlowCollector

internal class AccountsStoreStateCollector internal constructor(private val store: AccountsStore) : FlowCollector<ConnectedAccounts.State> {
    override suspend fun emit(value: ConnectedAccounts.State) {
        store._state.value = value
    }
}
