/*
 * Toggles one session's pin by passing PinToggleUpdate to the client's account settings update;
 * any failure goes up to the caller.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/** Пин хранится в настройках аккаунта. */
internal class PinToggleAction(
    private val client: HappierClient,
    private val session: SessionInfo,
    private val pinned: Boolean,
) {
    suspend operator fun invoke() {
        client.updateAccountSettings(PinToggleUpdate(session, pinned))
    }
}
