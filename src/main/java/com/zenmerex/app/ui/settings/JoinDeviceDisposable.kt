/*
 * Cleanup result for a Compose DisposableEffect. On dispose it reads the current invite and joined
 * state. When no preview was supplied, it launches offer.cancel for that invite in leftBehind,
 * because dispose itself cannot suspend.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.auth.DevicePairing

import kotlinx.coroutines.launch

class JoinDeviceDisposable(
    private val preview: DevicePairing.Invite?,
    private val inviteDelegate: MutableState<DevicePairing.Invite?>,
    private val joinedDelegate: MutableState<String?>,
    private val offer: DevicePairing.Offer
) : DisposableEffectResult {
    public override fun dispose() {
        val invite = inviteDelegate.value
        // An invite still open when leaving, with nobody joined, is withdrawn in the background.
        if (joinedDelegate.value == null && invite != null && preview == null) {
            leftBehind.launch {
                // Any failure from cancel is discarded, because nothing awaits this job once
                // dispose has returned.
                runCatching {
                    offer.cancel(invite)
                }
            }
        }
    }
}
