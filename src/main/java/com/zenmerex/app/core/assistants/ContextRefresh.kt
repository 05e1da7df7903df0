package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/**
 * RPC `zenmerex.context.refresh` на машине сессии. Любая ошибка превращается
 * в [ContextRefresh.Answer.Failed].
 */
suspend fun HappierClient.refreshAssistantContext(
    machineId: String,
    sessionId: String,
): ContextRefresh.Answer =
    try {
        // The same 30-second timeout is used by all three context calls.
        val result = machineRpc(
            machineId,
            "zenmerex.context.refresh",
            jsonOf("sessionId" to sessionId),
            timeoutMs = 30_000,
        )
        // Parsing runs inside the try, so a malformed reply also ends up as Failed.
        ContextRefresh.answerOf(result)
    } catch (e: Throwable) {
        ContextRefresh.Answer.Failed(ErrorText.of(e, "машина не ответила"))
    }

/** RPC `zenmerex.context.reset` на машине сессии. */
suspend fun HappierClient.resetAssistantContext(
    machineId: String,
    sessionId: String,
): ContextRefresh.Answer =
    try {
        val result = machineRpc(
            machineId,
            "zenmerex.context.reset",
            jsonOf("sessionId" to sessionId),
            timeoutMs = 30_000,
        )
        // Reset has its own reply and error parsers, unlike refresh.
        ContextRefresh.resetAnswerOf(result)
    } catch (e: Throwable) {
        ContextRefresh.resetErrorOf(e)
    }

/**
 * RPC `zenmerex.context.switch` — переключает движок ассистента на [choice].
 * Возвращает ответ и, вторым элементом, сведения о том, что аккаунт не применён
 * (null при ошибке).
 */
suspend fun HappierClient.switchAssistantEngine(
    machineId: String,
    sessionId: String,
    choice: AssistantEngine.Choice,
): Pair<ContextRefresh.Answer, String?> =
    try {
        val result = machineRpc(
            machineId,
            "zenmerex.context.switch",
            jsonOf(
                "sessionId" to sessionId,
                "target" to AssistantEngine.target(choice),
            ),
            timeoutMs = 30_000,
        )
        // Both values come from the same reply. accountNotTaken is told whether the choice named
        // an account.
        ContextRefresh.switchAnswerOf(result) to
            ContextRefresh.accountNotTaken(result, choice.account != null)
    } catch (e: Throwable) {
        // On any failure, no account information is returned.
        ContextRefresh.switchErrorOf(e) to null
    }
