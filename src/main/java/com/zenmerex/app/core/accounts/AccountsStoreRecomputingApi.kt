/*
 * Wraps a relay Api so that profile reloads and settings writes recompute the store state once
 * they finish, while every other call goes straight to the relay.
 */
package com.zenmerex.app.core.accounts

import kotlinx.serialization.json.JsonObject

internal class AccountsStoreRecomputingApi(
    private val relay: AccountsStore.Api,
    private val store: AccountsStore,
) : AccountsStore.Api by relay {

    override suspend fun refreshProfile() {
        relay.refreshProfile()
        store.recompute()
    }

    override suspend fun updateSettings(transform: (JsonObject) -> JsonObject) {
        relay.updateSettings(transform)
        store.recompute()
    }
}
