/*
 * Sets the speech node of the given kind by id through the client and discards the outcome.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.SpeechNodes

suspend fun setSpeechNodeQuietly(client: HappierClient, kind: SpeechNodes.Kind, id: String) {
    // best-effort: ошибка игнорируется
    runCatching { client.setSpeechNode(kind, id) }
}
