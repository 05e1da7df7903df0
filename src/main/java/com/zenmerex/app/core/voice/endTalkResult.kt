package com.zenmerex.app.core.voice

import com.zenmerex.app.core.model.jsonOf

import kotlin.Result

import kotlinx.serialization.json.JsonElement

/** Ask the computer to end the talk, keeping the answer or the failure. */
private suspend fun Talk.endTalkResult(id: String): Result<JsonElement> =
  runCatching { client.machineRpc(machineId, "zenmerex.talk.end", jsonOf("talkId" to id), 10_000L) }
