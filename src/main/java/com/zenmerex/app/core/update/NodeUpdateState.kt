package com.zenmerex.app.core.update

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.HJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * One machine's installed version and the newest known version, plus where its auto-update is.
 * Encoder and parser are kept in lockstep.
 */
data class NodeUpdateState(
    val version: String?,
    val latest: String?,
    /** Phase slug; kept a `String` so an unknown phase still round-trips. */
    val phase: String = "idle",
    /** A one-liner with the specifics. */
    val message: String? = null,
    val progress: Int? = null,
    val checkedAt: Long? = null,
    /** The previous cycle failed and this one is a trial. */
    val trying: Boolean = false,
    /** When [phase] began. */
    val at: Long = 0,
    /** The cycle gave up. */
    val failed: Boolean = false,
    /** What the update is still waiting for. */
    val waitingFor: List<String> = emptyList(),
    /** Why the cycle is held, as a slug; null when it is not. */
    val held: String? = null,
    /** Held for network reachability. */
    val heldForNetwork: Boolean = false,
    /** The previous release. */
    val previous: String? = null,
    /** Running a previous release. */
    val goingBack: Boolean = false
) {
    /** Mid-rollout. */
    val active: Boolean
        get() = phase in setOf("downloading", "waiting-link", "waiting", "waiting-modules", "installing", "trying") || trying

    /**
     * Omits null fields and false flags to keep the value short; fromValue reads an absent key as
     * null, false or empty, so both sides must change together.
     */
    fun toValue(): String = B64.enc(
        buildJsonObject {
            // Format tag; fromValue rejects any value whose v is not exactly 1.
            put("v", 1)
            version?.let { put("version", it) }
            latest?.let { put("latest", it) }
            put("phase", phase)
            message?.let { put("message", it) }
            progress?.let { put("progress", it) }
            checkedAt?.let { put("checkedAt", it) }
            put("trying", trying)
            put("at", at)
            if (failed) put("failed", true)
            if (waitingFor.isNotEmpty()) {
                put("waitingFor", JsonArray(waitingFor.map { JsonPrimitive(it) }))
            }
            held?.let { put("held", it) }
            if (heldForNetwork) put("heldForNetwork", true)
            previous?.let { put("previous", it) }
            if (goingBack) put("goingBack", true)
        }.toString().encodeToByteArray()
    )

    /**
     * Keys embed the machine id, so each machine's state and requests stay apart.
     */
    companion object {
        /** The key carrying one machine's update state. */
        fun stateKey(machineId: String) = "zenmerex.nodeUpdateState.v1.$machineId"
        /** The key carrying an update request for one machine. */
        fun askKey(machineId: String) = "zenmerex.nodeUpdateAsk.v1.$machineId"
        // Returns null on bad Base64, bad JSON, a non-object root or a wrong v, and never throws.
        fun fromValue(value: String): NodeUpdateState? = runCatching {
            val obj = HJson.parseToJsonElement(B64.dec(value).decodeToString()) as JsonObject
            // This return leaves fromValue itself, since runCatching is inline.
            if ((obj["v"] as? JsonPrimitive)?.longOrNull != 1L) return null
            fun str(name: String) = (obj[name] as? JsonPrimitive)?.contentOrNull
            // Flags count only when their text is "true", so a JSON true or the string "true" both
            // pass and anything else is false. A progress outside Int range reads as null.
            NodeUpdateState(
                version = str("version"),
                latest = str("latest"),
                phase = str("phase") ?: "idle",
                message = str("message"),
                progress = (obj["progress"] as? JsonPrimitive)?.intOrNull,
                checkedAt = (obj["checkedAt"] as? JsonPrimitive)?.longOrNull,
                trying = (obj["trying"] as? JsonPrimitive)?.contentOrNull == "true",
                at = (obj["at"] as? JsonPrimitive)?.longOrNull ?: 0,
                failed = (obj["failed"] as? JsonPrimitive)?.contentOrNull == "true",
                waitingFor = ((obj["waitingFor"] as? JsonArray) ?: emptyList()).mapNotNull { (it as? JsonPrimitive)?.contentOrNull },
                held = str("held"),
                heldForNetwork = (obj["heldForNetwork"] as? JsonPrimitive)?.contentOrNull == "true",
                previous = str("previous"),
                goingBack = (obj["goingBack"] as? JsonPrimitive)?.contentOrNull == "true"
            )
        }.getOrNull()
    }
}
