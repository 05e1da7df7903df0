/*
 * Collects profile values and, for each non-null one, re-reads the store's auto-switch policies,
 * ignoring any failure.
 */
package com.zenmerex.app.core.accounts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonElement

internal class AccountsStorePolicyRefresher internal constructor(private val scope: CoroutineScope, private val store: AccountsStore) : FlowCollector<JsonElement?> {
    override suspend fun emit(value: JsonElement?) {
        // A null profile means it has not loaded yet, so nothing is read.
        if (value == null) return
        // Профиль получен — обновляем политики автопереключения; сбой не прерывает сбор.
        scope.runCatching { store.refreshAutoSwitchPolicies() }
    }
}
