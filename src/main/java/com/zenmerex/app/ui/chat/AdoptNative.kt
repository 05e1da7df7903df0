/*
 * Adopts a session already running on the computer, describing it from the chat's session info
 * plus a JSON element.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

suspend fun adoptNative(client: HappierClient, s: SessionInfo, element: JsonElement) {
    // A missing machineId or remoteSessionId throws IllegalStateException before the call;
    // providerId falls back to the agent id, then "claude".
    client.adoptNativeSession(
        s.machineId ?: error("нет компьютера"), HappierClient.NativeSession(
            providerId = element["providerId"].str ?: s.agent?.id ?: "claude",
            remoteSessionId = element["remoteSessionId"].str ?: error("нет id"),
            title = s.title, 0L, null, path = s.path, meta = JsonObject(emptyMap())))
}
