/*
 * Approves a pairing request for an invite and reports the outcome into Compose state and
 * callbacks. Success stores the device name and passes it to onJoined. Failure sets a fixed title
 * and an ErrorText message.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.auth.DevicePairing
import com.zenmerex.app.core.net.ErrorText

internal suspend fun approveAndReport(
    offer: DevicePairing.Offer,
    invite: DevicePairing.Invite,
    genuine: DevicePairing.Request.Genuine,
    onJoined: (String) -> Unit,
    joinedDelegate: MutableState<String?>,
    errorTitleDelegate: MutableState<String?>,
    errorDelegate: MutableState<String?>,
    onBusy: (Boolean) -> Unit,
    busyDelegate: MutableState<Boolean>
) {
    val result = runCatching {
        offer.approve(invite, genuine)
    }
    if (result.isSuccess) {
        joinedDelegate.value = genuine.name
        onJoined(genuine.name)
    }
    result.exceptionOrNull()?.let { error ->
            errorTitleDelegate.value = "Не удалось подключить"
            errorDelegate.value = ErrorText.of(error)
        }
    // Busy is cleared on both paths, only after the result has been reported.
    busyDelegate.value = false
    onBusy(false)
}
