/*
 * Completes device-based account setup through the store.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.State

import com.zenmerex.app.core.accounts.AccountsStore
import com.zenmerex.app.core.accounts.ConnectedAccount

/**
 * Label and watch-only are passed as lambdas, so the store reads the states' values when it
 * invokes them, not at this call.
 */
internal suspend fun finishCodexAccount(
    store: AccountsStore,
    device: AccountsStore.CodexDevice,
    reconnect: ConnectedAccount?,
    latestLabel: State<String>,
    latestWatch: State<Boolean>,
): ConnectedAccount = store.finishCodex(
    device,
    { latestLabel.value },
    { latestWatch.value },
    reconnect,
)
