/*
 * Saves the account that a Claude subscription sign-in produced, then hands it to the caller or
 * shows an error, and clears the busy flag afterwards.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.accounts.AccountService
import com.zenmerex.app.core.accounts.AccountsStore
import com.zenmerex.app.core.accounts.ConnectedAccount
import com.zenmerex.app.core.net.ErrorText
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Saves the signed-in Claude subscription with its name and watch-only flag, outside cancellation. */
private suspend fun adoptSignIn(
    store: AccountsStore, profileId: String, initialName: () -> String, initialWatchOnly: () -> Boolean,
    reAuth: ConnectedAccount?, onAdd: (ConnectedAccount) -> Unit,
    errorText: MutableState<String>, busy: MutableState<Boolean>,
) {
    // Lets the save finish even if the calling scope is cancelled midway.
    withContext(NonCancellable) {
        // The name and watch-only flag are read through lambdas when the save runs, not when the
        // call starts.
        runCatching { store.adoptSignedIn(AccountService.ClaudeSubscription, profileId, initialName(), initialWatchOnly(), reAuth) }
            .onSuccess(onAdd)
            .onFailure {
                errorText.value = "Вход сохранён, но имя и «Только наблюдать» — нет: ${ErrorText.of(it)}. Задайте их в карточке аккаунта."
            }
    }
    // Reset only after the save attempt ends, whether it succeeded or failed.
    busy.value = false
}
