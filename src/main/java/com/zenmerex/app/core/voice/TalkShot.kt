/*
 * Result of one voice send: either the text with its JSON metadata, or a failure reason.
 */
package com.zenmerex.app.core.voice

import kotlinx.serialization.json.JsonObject

sealed interface TalkShot {
    data class Sent(val text: String, val meta: JsonObject) : TalkShot
    data class Failed(val why: String) : TalkShot
}
