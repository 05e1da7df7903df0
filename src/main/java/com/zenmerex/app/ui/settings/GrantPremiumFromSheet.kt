package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.premium.Premium
import com.zenmerex.app.core.sync.HappierClient

// Применяет выбранный срок: «None» отзывает Premium, «Forever» и «Until» выдают его со значком
// (для «Until» — с датой окончания). При успехе закрывает шторку, при ошибке показывает текст
// ошибки; флаг занятости снимается в любом случае.
internal suspend fun grantPremiumFromSheet(
    client: HappierClient,
    account: Premium.Account,
    onClose: (updated: Boolean) -> Unit,
    termState: MutableState<Term>,
    badgeState: MutableState<String>,
    untilState: MutableState<Long?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        when (termState.value) {
            Term.None -> client.revokePremium(account.id)
            Term.Forever -> client.grantPremium(account.id, null, badgeState.value)
            // untilState may still be null here, which makes this call identical to the Forever
            // one.
            Term.Until -> client.grantPremium(account.id, untilState.value, badgeState.value)
        }
        // Reached only if the server call returned without throwing.
        onClose(true)
    } catch (e: Exception) {
        errorState.value = ErrorText.of(e, "нет связи с сервером")
    } finally {
        // Also runs on success, after onClose has been called.
        busyState.value = false
    }
}
