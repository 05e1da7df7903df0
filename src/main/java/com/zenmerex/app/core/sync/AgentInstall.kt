/*
 * Holds a machine-RPC call interface, an adapter binding it to one client and machine id, and a
 * clock whose time source and sleep can be replaced.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.platform.nowMs
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object AgentInstall {

    /** Machine-RPC transport; [calls] routes it through [HappierClient.machineRpc]. */
    fun interface Calls {
        suspend fun call(method: String, params: JsonObject, timeoutMs: Long): JsonElement
    }

    /**
     * Every call through the returned object targets the machineId captured here, so only method,
     * params and timeout vary per call.
     */
    fun calls(client: HappierClient, machineId: String): Calls = object : Calls {
        override suspend fun call(method: String, params: JsonObject, timeoutMs: Long): JsonElement =
            client.machineRpc(machineId, method, params, timeoutMs)
    }

    /** Injectable time source and sleep. */
    class Clock(
        val now: () -> Long = ::nowMs,
        val sleep: suspend (Long) -> Unit = { delay(it) },
    )
}
