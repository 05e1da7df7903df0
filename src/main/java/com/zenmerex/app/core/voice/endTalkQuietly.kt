package com.zenmerex.app.core.voice

import com.zenmerex.app.core.model.jsonOf

/** Ask the computer to end the talk, ignoring a failure. */
private suspend fun Talk.endTalkQuietly(id: String) {
  // Any failure, cancellation included, is dropped and the caller carries on.
  runCatching { client.machineRpc(machineId, "zenmerex.talk.end", jsonOf("talkId" to id), 10_000L) }
}
