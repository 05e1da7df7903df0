/*
 * Builds the settings transform that toggles one chat's mute by reading the notification policy
 * from the settings JSON, changing this session's entry and writing the policy back.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.notify.NotifyPolicy
import kotlinx.serialization.json.JsonObject

/** Переключает мьют чата в настройках уведомлений аккаунта. */
internal class MuteSettingUpdate(
    private val session: SessionInfo,
    private val muted: Boolean,
) : (JsonObject) -> JsonObject {
    override fun invoke(settings: JsonObject): JsonObject {
        val policy = NotifyPolicy.of(settings)
        // The muted flag is the current state: true passes null for this chat, and false passes
        // Chat.Mute.
        return NotifyPolicy.into(
            settings,
            policy.withChat(session.id, if (muted) null else NotifyPolicy.Chat.Mute),
        )
    }
}
