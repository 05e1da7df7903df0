/*
 * Writes a chat's mute change into account settings with a suspend call, and shows a readable
 * error message in shared Compose state if that call fails.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/** Сохраняет мьют чата в настройках аккаунта; при ошибке показывает её текст. */
internal class MuteAction(
    private val client: HappierClient,
    private val session: SessionInfo,
    private val muted: Boolean,
    private val errorState: MutableState<String>,
) {
    suspend operator fun invoke() {
        // If the call succeeds, the error state is not touched, so any earlier message stays.
        runCatching { client.updateAccountSettings(MuteSettingUpdate(session, muted)) }
            .onFailure { errorState.value = ErrorText.of(it, "Не получилось") }
    }
}
