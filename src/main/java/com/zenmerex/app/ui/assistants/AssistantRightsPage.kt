/*
 * Thin suspend wrappers that pass the rights sheet's choices straight to the client, keyed by
 * session id or assistant key.
 */
package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.PermissionOption

/**
 * Module-scope forwarders for the rights sheet's actions.
 */

internal suspend fun rightsSetPermission(
    client: HappierClient, session: SessionInfo, option: PermissionOption,
) = client.setPermissionMode(session.id, option.id)

/**
 * Keyed by assistant rather than by session, unlike the permission setters.
 */
internal suspend fun rightsSetAnswerMode(
    client: HappierClient, assistantKey: String, want: Assistants.AnswerMode,
) = client.setAssistantAnswerMode(assistantKey, want)

/**
 * Sends the fixed mode id "yolo" instead of an option's id; being private, it is callable only
 * within this file.
 */
private suspend fun rightsSetYolo(client: HappierClient, session: SessionInfo) =
    client.setPermissionMode(session.id, "yolo")
