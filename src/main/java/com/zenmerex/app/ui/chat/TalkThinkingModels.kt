package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.model.SessionInfo
import kotlinx.coroutines.launch

/** The models the talk's thinking controls offer for [session]: those its agent published. */
internal fun ChatController.sessionModels(session: SessionInfo): List<ModelInfo> = session.models

/** Sets the reasoning effort of this chat's session (null: the model's own); [done] gets the failure, if any. */
internal fun ChatController.setEffort(effort: String?, done: (Throwable?) -> Unit) {
    val sid = sessionId.value ?: return done(IllegalStateException("Чат ещё не создан"))
    scope.launch { done(runCatching { client.setConfigOption(sid, "reasoning_effort", effort ?: "") }.exceptionOrNull()) }
}
