package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.sync.HappierClient

/**
 * Purges a trashed batch and returns the error text, if any.
 *
 * A batch whose count is unknown is not purged. While the batch has not
 * [ForgetMemory.Trashed.left] the chat trash, it is purged through the client;
 * otherwise the purge goes through [ForgetMemory.purgeLeft], which needs the
 * assistant's machine id.
 */
internal class PurgeTrashedLambda(
    private val client: HappierClient,
    private val sid: String,
    private val mid: String?,
    private val slug: String?,
) : suspend (ForgetMemory.Trashed) -> String? {
    override suspend fun invoke(trashed: ForgetMemory.Trashed): String? {
        // Checked before either purge path, so nothing is purged while the count is unknown; the
        // user is told to retry once the assistant's computer answers.
        if (!trashed.countKnown) {
            return "Не удалено: сколько воспоминаний удалится, сейчас не узнать — попробуйте, когда компьютер ассистента ответит"
        }
        return if (!trashed.left) {
            val outcome = client.purgeChatTrash(sid, trashed.batch)
            outcome.error
        } else if (mid == null) {
            "Компьютер ассистента не найден"
        } else {
            // Only the ids of moved items are passed; a null moved list stays null rather than
            // becoming empty.
            ForgetMemory.purgeLeft(
                client,
                mid,
                sid,
                trashed.batch,
                slug,
                trashed.moved?.map { it.id },
            )
        }
    }
}
