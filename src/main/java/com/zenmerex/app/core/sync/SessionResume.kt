/*
 * Turns a SessionInfo into the JSON body of a resume-session request, taking the folder, agent and
 * resume ids from the session and its metadata.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Тело запроса resume-session для продолжения сессии. Папка — из
 * sessionWorkspaceLocationV1.machinePath, иначе path сессии; resume —
 * codexSessionId, иначе claudeSessionId из metadata.
 */
fun SessionInfo.resumeRequest(): JsonObject {
    // The machinePath inside sessionWorkspaceLocationV1 wins over the session's own path; if both
    // are null, error throws and no request is built.
    val path = metadata.get("sessionWorkspaceLocationV1").get("machinePath").str ?: this.path
        ?: error("Неизвестна папка чата")
    val agentId = agent?.id ?: error("Неизвестен агент чата")
    return JsonObject(buildMap {
        put("type", JsonPrimitive("resume-session"))
        put("sessionId", JsonPrimitive(id))
        put("directory", JsonPrimitive(path))
        put("backendTarget", jsonOf("kind" to "builtInAgent", "agentId" to agentId))
        (metadata.get("codexSessionId").str ?: metadata.get("claudeSessionId").str)
            ?.let { put("resume", JsonPrimitive(it)) }
        // codexBackendMode and agentRuntimeDescriptorV1 are written only when metadata has them,
        // so a missing value drops the key instead of writing null.
        metadata.get("codexBackendMode").str?.let { put("codexBackendMode", JsonPrimitive(it)) }
        metadata.get("agentRuntimeDescriptorV1")
            ?.let { put("agentRuntimeDescriptorV1", it) }
        put("permissionMode", JsonPrimitive(permissionMode))
    })
}
