/*
 * Adds a key-based account through the store, reading the watch-only flag's value once, when this
 * is called.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.accounts.AccountService
import com.zenmerex.app.core.accounts.AccountsStore
import com.zenmerex.app.core.accounts.ConnectedAccount

/**
 * When reconnecting, the existing account's service replaces keyService, and reconnect is also
 * handed on to the store.
 */
internal suspend fun addKeyAccount(
    store: AccountsStore,
    reconnect: ConnectedAccount?,
    keyService: AccountService,
    key: String,
    label: String,
    watchOnly: MutableState<Boolean>,
): ConnectedAccount = store.addKey(
    reconnect?.service ?: keyService,
    key,
    label,
    watchOnly.value,
    reconnect,
)
