/*
 * Suspending lookup of a message's content, wrapped in an ActionOutcome.
 */
package com.zenmerex.app.core.contracts

interface MessageContentResolver {
    suspend fun resolve(message: MessageRef): ActionOutcome<MessageContent>
}
