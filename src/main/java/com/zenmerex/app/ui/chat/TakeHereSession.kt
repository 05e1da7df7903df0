package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.ExternalOwner
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.TakeResult

/**
 * Takes a Claude session from its external owner on the computer and brings it to this host:
 * a direct chat is adopted as a native session, any other chat is resumed, or restarted
 * when [oursRan].
 *
 * [onHeld] receives the owner when the take is held off, and null once the take succeeded.
 */
internal suspend fun takeHereSession(
    client: HappierClient,
    sessionId: String,
    info: SessionInfo,
    takeOwner: ExternalOwner,
    onHeld: (ExternalOwner?) -> Unit,
    oursRan: Boolean,
) {
    // Both checks throw before any request reaches the computer.
    val machineId = info.machineId ?: error("нет компьютера")
    val (nativeType, nativeMetadata) = ExternalOwner.nativeOf(info.metadata, info.agent?.id)
        ?: error("не чат Claude")
    when (val result = client.takeFromExternal(machineId, nativeType, nativeMetadata, takeOwner)) {
        is TakeResult.Held -> {
            // Falls back to the requested owner, so a held take always reports a non-null owner.
            onHeld(result.owner ?: takeOwner)
            val verdict = result.owner
            // An unknown or idle owner means the chat was reopened there; otherwise Claude is busy.
            val why = if (verdict == null || verdict.idle) {
                "Чат там открыт заново — попробуйте ещё раз"
            } else {
                "Claude там сейчас отвечает — дождитесь ответа или остановите его на ПК"
            }
            // Throws, so the caller gets this message and nothing below runs.
            error(why)
        }
        is TakeResult.Failed -> error(result.message)
        TakeResult.Taken -> Unit
    }
    // Reached only after Taken; clears the held owner before the session starts.
    onHeld(null)
    // Direct chats become native sessions; others keep their existing session id.
    if (info.isDirect) {
        client.adoptNativeSession(
            machineId,
            HappierClient.NativeSession("claude", nativeType, info.title, 0L, null, info.path, nativeMetadata),
        )
    } else if (!oursRan) {
        client.resumeSession(sessionId)
    } else {
        client.restartSession(sessionId)
    }
}
