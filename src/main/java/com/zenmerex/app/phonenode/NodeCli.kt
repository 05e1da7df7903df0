/*
 * Pulls fields out of command output whose result is a JSON line. lastJson scans the lines from
 * the bottom and returns the last one that starts with "{" and parses as a JSON object, ignoring
 * log lines. Each public method reads one field and gives null or false when the line, the key or
 * the type is missing.
 */
package com.zenmerex.app.phonenode

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

object NodeCli {
    private fun lastJson(out: String): JsonObject? =
        out.lineSequence().toList().asReversed()
            .map { it.trim() }
            .filter { it.startsWith("{") }
            .mapNotNull { runCatching { Json.parseToJsonElement(it) as? JsonObject }.getOrNull() }
            .firstOrNull()

    /**
     * Gives null when the value is not a primitive, or not a boolean for bool.
     */
    private fun JsonObject.str(key: String): String? = this[key]?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }
    private fun JsonObject.bool(key: String): Boolean? = this[key]?.let { runCatching { it.jsonPrimitive.booleanOrNull }.getOrNull() }

    fun requestedPublicKey(out: String): String? = lastJson(out)?.str("publicKey")?.takeIf { it.isNotEmpty() }

    /**
     * Returns machineId only when success is exactly true.
     */
    fun linkedMachineId(out: String): String? = lastJson(out)?.takeIf { it.bool("success") == true }?.str("machineId")

    fun daemonRunning(out: String): Boolean = lastJson(out)?.get("daemon")?.let { it as? JsonObject }?.bool("running") == true

    fun authenticated(out: String): Boolean =
        lastJson(out)?.get("data")?.let { it as? JsonObject }?.bool("authenticated") == true
}
