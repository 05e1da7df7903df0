package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.accounts.AccountsStore
import com.zenmerex.app.core.net.ErrorText

/**
 * Перечитывает список аккаунтов: текст ошибки (или null при успехе) пишет в [error],
 * затем снимает флажок [busy].
 */
internal suspend fun refreshAccounts(store: AccountsStore, error: MutableState<String?>, busy: MutableState<Boolean>) {
    // Written on every call: success clears an earlier error to null, failure replaces it.
    error.value = runCatching { store.refresh() }.exceptionOrNull()
        ?.let { ErrorText.of(it) }
    busy.value = false
}
